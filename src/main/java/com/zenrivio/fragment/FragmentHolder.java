/*
 * Wraps one fragment and forwards a few queries and setArguments to it. getWrapped returns the
 * fragment as an Object, the form that the transaction and manager wrappers accept and cast back.
 */
package com.zenrivio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class FragmentHolder
{
  private final Fragment fragment;
  
  public FragmentHolder(Fragment fragment)
  {
    // The fragment must not be null, because each forwarding method dereferences it.
    this.fragment = fragment;
  }
  
  public Object getWrapped()
  {
    return fragment;
  }
  
  public int getId()
  {
    return fragment.getId();
  }
  
  public boolean isAdded()
  {
    return fragment.isAdded();
  }
  
  public boolean isHidden()
  {
    return fragment.isHidden();
  }
  
  public void setArguments(Bundle args)
  {
    fragment.setArguments(args);
  }
}
