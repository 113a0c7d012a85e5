/*
 * A thin wrapper over a support FragmentManager that forwards each call and turns results into the
 * project's wrapper types. It returns null instead of a wrapper when the manager returns null. Its
 * constructor is package-private, so instances come from FragmentEx and FragmentExActivity.
 */
package com.zenrivio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class FragmentManagerWrapper
{
  private final FragmentManager manager;
  
  FragmentManagerWrapper(FragmentManager paramFragmentManager)
  {
    manager = paramFragmentManager;
  }
  
  public FragmentTransactionWrapper beginTransaction()
  {
    FragmentTransaction localFragmentTransaction = manager.beginTransaction();
    return localFragmentTransaction != null ? new FragmentTransactionWrapper(localFragmentTransaction) : null;
  }
  
  public boolean executePendingTransactions()
  {
    return manager.executePendingTransactions();
  }
  
  public FragmentHolder findFragmentById(int paramInt)
  {
    Fragment localFragment = manager.findFragmentById(paramInt);
    return localFragment != null ? new FragmentHolder(localFragment) : null;
  }
  
  public FragmentHolder findFragmentByTag(String paramString)
  {
    Fragment localFragment = manager.findFragmentByTag(paramString);
    return localFragment != null ? new FragmentHolder(localFragment) : null;
  }
  
  public void popBackStack()
  {
    manager.popBackStack();
  }
  
  public boolean popBackStackImmediate()
  {
    return manager.popBackStackImmediate();
  }
  
  public boolean popBackStackImmediateByName(String paramString, int paramInt)
  {
    // The name and flags go straight to popBackStackImmediate(String, int); the ById variant below
    // does the same with an id.
    return manager.popBackStackImmediate(paramString, paramInt);
  }
  
  public boolean popBackStackImmediateById(int id, int flags)
  {
    return manager.popBackStackImmediate(id, flags);
  }
  
  public int getBackStackEntryCount()
  {
    return manager.getBackStackEntryCount();
  }
  
  public void putFragment(Bundle paramBundle, String paramString, Object paramObject)
  {
    // paramObject must be the Fragment itself, such as the value of FragmentHolder.getWrapped();
    // any other object throws ClassCastException.
    manager.putFragment(paramBundle, paramString, (Fragment)paramObject);
  }
  
  public FragmentHolder getFragment(Bundle paramBundle, String paramString)
  {
    Fragment localFragment = manager.getFragment(paramBundle, paramString);
    return localFragment != null ? new FragmentHolder(localFragment) : null;
  }
}
