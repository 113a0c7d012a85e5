/*
 * A chainable wrapper over a support FragmentTransaction. Each change is forwarded to the
 * transaction and returns this, so calls can be strung together and finished with commit or
 * commitAllowingStateLoss, which return the transaction's own int.
 */
package com.zenrivio.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public final class FragmentTransactionWrapper
{
  private final FragmentTransaction transaction;
  
  FragmentTransactionWrapper(FragmentTransaction paramFragmentTransaction)
  {
    transaction = paramFragmentTransaction;
  }
  
  /**
   * Fragment arguments are typed Object and cast to Fragment, so pass getWrapped() rather than a
   * FragmentHolder, which would throw ClassCastException.
   */
  public FragmentTransactionWrapper add(int paramInt, Object paramObject, String paramString)
  {
    transaction.add(paramInt, (Fragment)paramObject, paramString);
    return this;
  }
  
  public FragmentTransactionWrapper replace(int paramInt, Object paramObject, String paramString)
  {
    transaction.replace(paramInt, (Fragment)paramObject, paramString);
    return this;
  }
  
  public FragmentTransactionWrapper remove(Object paramObject)
  {
    transaction.remove((Fragment)paramObject);
    return this;
  }
  
  public FragmentTransactionWrapper hide(Object paramObject)
  {
    transaction.hide((Fragment)paramObject);
    return this;
  }
  
  public FragmentTransactionWrapper show(Object paramObject)
  {
    transaction.show((Fragment)paramObject);
    return this;
  }
  
  public boolean isEmpty()
  {
    return transaction.isEmpty();
  }
  
  public FragmentTransactionWrapper setTransition(int paramInt)
  {
    transaction.setTransition(paramInt);
    return this;
  }
  
  public FragmentTransactionWrapper addToBackStack(String paramString)
  {
    transaction.addToBackStack(paramString);
    return this;
  }
  
  public int commit()
  {
    return transaction.commit();
  }
  
  public int commitAllowingStateLoss()
  {
    return transaction.commitAllowingStateLoss();
  }
}
