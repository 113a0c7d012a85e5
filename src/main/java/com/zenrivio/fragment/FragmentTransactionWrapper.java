/*
 * Wraps a support FragmentTransaction so that calls can be chained, with each builder method
 * forwarding the call and returning this. Fragments arrive as Object and are cast to Fragment, so
 * callers pass getWrapped values from holders. Nothing takes effect until commit or
 * commitAllowingStateLoss.
 */
package com.zenrivio.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public final class FragmentTransactionWrapper
{
  private final FragmentTransaction transaction;
  
  FragmentTransactionWrapper(FragmentTransaction transaction)
  {
    this.transaction = transaction;
  }
  
  public FragmentTransactionWrapper add(int containerViewId, Object fragment, String tag)
  {
    transaction.add(containerViewId, (Fragment)fragment, tag);
    return this;
  }
  
  public FragmentTransactionWrapper replace(int containerViewId, Object fragment, String tag)
  {
    transaction.replace(containerViewId, (Fragment)fragment, tag);
    return this;
  }
  
  public FragmentTransactionWrapper remove(Object fragment)
  {
    transaction.remove((Fragment)fragment);
    return this;
  }
  
  public FragmentTransactionWrapper hide(Object fragment)
  {
    transaction.hide((Fragment)fragment);
    return this;
  }
  
  public FragmentTransactionWrapper show(Object fragment)
  {
    transaction.show((Fragment)fragment);
    return this;
  }
  
  public boolean isEmpty()
  {
    return transaction.isEmpty();
  }
  
  public FragmentTransactionWrapper setTransition(int transition)
  {
    transaction.setTransition(transition);
    return this;
  }
  
  public FragmentTransactionWrapper addToBackStack(String name)
  {
    transaction.addToBackStack(name);
    return this;
  }
  
  public int commit()
  {
    // Returns the back stack entry id if addToBackStack was called, otherwise a negative number.
    return transaction.commit();
  }
  
  public int commitAllowingStateLoss()
  {
    // Like commit, but it does not throw once the activity state is saved, so the change can be
    // lost on restore.
    return transaction.commitAllowingStateLoss();
  }
}
