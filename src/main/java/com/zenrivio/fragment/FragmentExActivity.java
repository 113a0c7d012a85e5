/*
 * A FragmentActivity that routes activity results itself. Each start with a positive request code
 * is stored in pendingRequests under a small substitute id, and that id becomes the request code
 * actually sent. onActivityResult looks the id up, removes it, and hands the caller's original
 * code to the starting fragment or to onFragmentResult. The table is written to the saved-instance
 * Bundle and read back from it, using reflection to turn fragments into their mWho strings and
 * back again. Access to the table is synchronized on the activity.
 */
package com.zenrivio.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressLint({"Registered"})
public class FragmentExActivity
  extends FragmentActivity
{
  // Reflection handles shared by all instances, filled on first use under the class lock.
  private static Method findFragmentByWhoMethod = null;
  private static Field mWhoField = null;
  // Maps each substitute id to the original code and the starting fragment; keys are never
  // negative because they come from storePendingRequest or from a saved copy of its ids.
  private final SparseArray<PendingRequest> pendingRequests = new SparseArray();
  
  public final FragmentManagerWrapper supportFragmentManagerWrapper()
  {
    FragmentManager localFragmentManager = getSupportFragmentManager();
    return localFragmentManager != null ? new FragmentManagerWrapper(localFragmentManager) : null;
  }
  
  @Override
  public final void onAttachFragment(Fragment paramFragment)
  {
    handleAttachFragment(new FragmentHolder(paramFragment));
  }
  
  public void handleAttachFragment(FragmentHolder paramFragmentHolder)
  {
    super.onAttachFragment((Fragment)paramFragmentHolder.getWrapped());
  }
  
  @Override
  public void startActivityForResult(Intent paramIntent, int paramInt)
  {
    // Codes of zero or below are sent unchanged and are not recorded.
    super.startActivityForResult(paramIntent, paramInt > 0 ? storePendingRequest(paramInt, null) : paramInt);
  }
  
  @Override
  public void startActivityFromFragment(Fragment paramFragment, Intent paramIntent, int paramInt)
  {
    // Calls super.startActivityForResult rather than the override above, so the request is stored
    // once, with its fragment.
    super.startActivityForResult(paramIntent, paramInt > 0 ? storePendingRequest(paramInt, paramFragment) : paramInt);
  }
  
  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    // notifyState removes the entry, so each result is delivered once; ids not in the table go to
    // the superclass.
    PendingRequest localPendingRequest = notifyState(requestCode);
    if (localPendingRequest != null)
    {
      if (localPendingRequest.fragment != null) {
        localPendingRequest.fragment.onActivityResult(localPendingRequest.requestCode, resultCode, paramIntent);
      } else {
        // Requests started by the activity itself come back here with their original code.
        onFragmentResult(localPendingRequest.requestCode, resultCode, paramIntent);
      }
    }
    else
    {
      super.onActivityResult(requestCode, resultCode, paramIntent);
    }
  }
  
  protected void onFragmentResult(int requestCode, int resultCode, Intent paramIntent) {}
  
  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    synchronized (this)
    {
      // Saved as three parallel arrays with the same indices; activity-started requests get an
      // empty who string.
      int j = this.pendingRequests.size();
      if (j > 0)
      {
        int[] requestIds = new int[j];
        int[] requestCodes = new int[j];
        String[] fragmentWhos = new String[j];
        for (int i = 0; i < j; i++)
        {
          PendingRequest localPendingRequest = this.pendingRequests.valueAt(i);
          requestIds[i] = this.pendingRequests.keyAt(i);
          requestCodes[i] = localPendingRequest.requestCode;
          fragmentWhos[i] = localPendingRequest.fragment != null ? getFragmentWho(localPendingRequest.fragment) : "";
        }
        paramBundle.putIntArray("mfe:fxa:savedIds", requestIds);
        paramBundle.putIntArray("mfe:fxa:savedCodes", requestCodes);
        paramBundle.putStringArray("mfe:fxa:savedWhos", fragmentWhos);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
    synchronized (this)
    {
      int[] requestIds = paramBundle.getIntArray("mfe:fxa:savedIds");
      int[] requestCodes = paramBundle.getIntArray("mfe:fxa:savedCodes");
      String[] fragmentWhos = paramBundle.getStringArray("mfe:fxa:savedWhos");
      // All three arrays must exist and have equal lengths, or nothing is restored.
      if ((requestIds != null) && (requestCodes != null) && (fragmentWhos != null)
          && (requestIds.length == requestCodes.length) && (requestIds.length == fragmentWhos.length)) {
        for (int i = 0; i < requestIds.length; i++)
        {
          String who = fragmentWhos[i];
          // an empty who marks a request started by the activity itself
          if ((who != null) && (who.length() == 0))
          {
            this.pendingRequests.put(requestIds[i], new PendingRequest(requestCodes[i], null));
          }
          else
          {
            // A who with no matching fragment is skipped, and that id is left out of the table.
            Fragment localFragment = findFragmentByWho(fragmentWhos[i]);
            if (localFragment != null) {
              this.pendingRequests.put(requestIds[i], new PendingRequest(requestCodes[i], localFragment));
            }
          }
        }
      }
    }
  }
  
  // stores the request under the smallest free id and returns that id
  private int storePendingRequest(int paramInt, Fragment paramFragment)
  {
    synchronized (this)
    {
      // SparseArray keys are sorted, so walking them while they equal 0, 1, 2, … finds the first
      // gap: keys {0, 1, 3} stop at k = 2, keys {1, 2} stop at once with k = 0, and {0, 1} run out
      // and give k = 2.
      int j = this.pendingRequests.size();
      int i = 0;
      int k = 0;
      while ((i < j) && (k >= this.pendingRequests.keyAt(i)))
      {
        k += 1;
        i += 1;
      }
      this.pendingRequests.put(k, new PendingRequest(paramInt, paramFragment));
      return k;
    }
  }
  
  // Returns the entry for the id and removes it, or returns null when the id was never stored or
  // has already been delivered.
  private PendingRequest notifyState(int paramInt)
  {
    synchronized (this)
    {
      PendingRequest localPendingRequest = this.pendingRequests.get(paramInt);
      if (localPendingRequest != null) {
        this.pendingRequests.remove(paramInt);
      }
      return localPendingRequest;
    }
  }
  
  // Reads the fragment's private mWho field by reflection; any failure, such as the field being
  // absent, yields null.
  private String getFragmentWho(Fragment paramFragment)
  {
    String who = null;
    try
    {
      synchronized (FragmentExActivity.class)
      {
        if (mWhoField == null)
        {
          mWhoField = Fragment.class.getDeclaredField("mWho");
          mWhoField.setAccessible(true);
        }
      }
      who = (String)mWhoField.get(paramFragment);
    }
    catch (Exception localException) {}
    return who;
  }
  
  // Looks the method up on the runtime class of the support fragment manager, because
  // getDeclaredMethod sees only methods declared on that exact class; any failure yields null.
  private Fragment findFragmentByWho(String paramString)
  {
    Fragment localFragment = null;
    try
    {
      synchronized (FragmentExActivity.class)
      {
        if (findFragmentByWhoMethod == null)
        {
          findFragmentByWhoMethod = getSupportFragmentManager().getClass().getDeclaredMethod("findFragmentByWho", new Class[] { String.class });
          findFragmentByWhoMethod.setAccessible(true);
        }
      }
      localFragment = (Fragment)findFragmentByWhoMethod.invoke(getSupportFragmentManager(), new Object[] { paramString });
    }
    catch (Exception localException) {}
    return localFragment;
  }
  
  private static class PendingRequest
  {
    public int requestCode;
    public Fragment fragment;
    
    PendingRequest(int paramInt, Fragment paramFragment)
    {
      requestCode = paramInt;
      fragment = paramFragment;
    }
  }
}
