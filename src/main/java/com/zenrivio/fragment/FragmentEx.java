/*
 * A support-library Fragment base class that hands out its fragment managers and parent fragment
 * as the project's wrapper types. It returns null wherever the underlying getter returns null, and
 * it can hide or show itself.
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
    FragmentManager localFragmentManager = getFragmentManager();
    return localFragmentManager != null ? new FragmentManagerWrapper(localFragmentManager) : null;
  }
  
  public final FragmentManagerWrapper childFragmentManagerWrapper()
  {
    FragmentManager localFragmentManager = getChildFragmentManager();
    return localFragmentManager != null ? new FragmentManagerWrapper(localFragmentManager) : null;
  }
  
  public final FragmentHolder parentFragmentWrapper()
  {
    Fragment localFragment = super.getParentFragment();
    return localFragment != null ? new FragmentHolder(localFragment) : null;
  }
  
  public void setFragmentHidden(boolean paramBoolean)
  {
    // Every exception is swallowed, so the call does nothing when getFragmentManager returns null
    // for a fragment that is not attached, or when commit throws.
    try
    {
      FragmentTransaction localFragmentTransaction = getFragmentManager().beginTransaction();
      if (paramBoolean) {
        localFragmentTransaction.hide(this);
      } else {
        localFragmentTransaction.show(this);
      }
      localFragmentTransaction.commit();
    }
    catch (Exception localException) {}
  }
}
