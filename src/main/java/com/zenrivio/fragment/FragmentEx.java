/*
 * Fragment base class that hands out its fragment managers and its parent as wrapper objects,
 * returning null when the underlying object is missing. It can also hide or show itself.
 */
package com.zenrivio.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentEx
  extends Fragment
{
  public final FragmentManagerWrapper fragmentManagerWrapper()
  {
    FragmentManager manager = getFragmentManager();
    return manager != null ? new FragmentManagerWrapper(manager) : null;
  }
  
  public final FragmentManagerWrapper childFragmentManagerWrapper()
  {
    FragmentManager manager = getChildFragmentManager();
    return manager != null ? new FragmentManagerWrapper(manager) : null;
  }
  
  public final FragmentHolder parentFragmentWrapper()
  {
    Fragment parent = super.getParentFragment();
    return parent != null ? new FragmentHolder(parent) : null;
  }
  
  /**
   * Commits a one-step transaction at once. Any exception, such as no attached fragment manager or
   * state already saved, is swallowed, and the call then does nothing.
   */
  public void setFragmentHidden(boolean hidden)
  {
    try
    {
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      if (hidden) {
        transaction.hide(this);
      } else {
        transaction.show(this);
      }
      transaction.commit();
    }
    catch (Exception e) {}
  }
}
