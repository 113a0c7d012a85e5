/*
 * Wraps a support FragmentManager and forwards back stack, lookup and state calls. Fragments come
 * back as holders and transactions as transaction wrappers, with null kept as null. Instances are
 * made only inside this package, through the fragment and activity accessors.
 */
package com.zenrivio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class FragmentManagerWrapper
{
  private final FragmentManager manager;
  
  FragmentManagerWrapper(FragmentManager manager)
  {
    this.manager = manager;
  }
  
  public FragmentTransactionWrapper beginTransaction()
  {
    FragmentTransaction transaction = manager.beginTransaction();
    return transaction != null ? new FragmentTransactionWrapper(transaction) : null;
  }
  
  public boolean executePendingTransactions()
  {
    return manager.executePendingTransactions();
  }
  
  public FragmentHolder findFragmentById(int id)
  {
    Fragment fragment = manager.findFragmentById(id);
    return fragment != null ? new FragmentHolder(fragment) : null;
  }
  
  public FragmentHolder findFragmentByTag(String tag)
  {
    Fragment fragment = manager.findFragmentByTag(tag);
    return fragment != null ? new FragmentHolder(fragment) : null;
  }
  
  /**
   * popBackStack only queues the pop; the Immediate variants pop before returning and report
   * whether anything was popped.
   */
  public void popBackStack()
  {
    manager.popBackStack();
  }
  
  public boolean popBackStackImmediate()
  {
    return manager.popBackStackImmediate();
  }
  
  public boolean popBackStackImmediateByName(String name, int flags)
  {
    // flags follows FragmentManager, so POP_BACK_STACK_INCLUSIVE also pops the named entry itself.
    return manager.popBackStackImmediate(name, flags);
  }
  
  public boolean popBackStackImmediateById(int id, int flags)
  {
    return manager.popBackStackImmediate(id, flags);
  }
  
  public int getBackStackEntryCount()
  {
    return manager.getBackStackEntryCount();
  }
  
  public void putFragment(Bundle bundle, String key, Object fragment)
  {
    // fragment must be a Fragment, such as a holder's getWrapped value; any other type throws
    // ClassCastException.
    manager.putFragment(bundle, key, (Fragment)fragment);
  }
  
  public FragmentHolder getFragment(Bundle bundle, String key)
  {
    Fragment fragment = manager.getFragment(bundle, key);
    return fragment != null ? new FragmentHolder(fragment) : null;
  }
}
