/*
 * Activity base class that routes activity results back to the fragment or activity that asked for
 * them, using small ids of its own. Each tracked start stores the caller's code and fragment under
 * a fresh id and passes that id as the request code. onActivityResult looks the id up, removes it
 * and hands the original code to the fragment or to onFragmentResult; results with no entry get
 * the normal handling. The table survives recreation as parallel arrays of ids, codes and fragment
 * who strings, which are resolved again by reflection on restore.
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
  // Found once by reflection and cached for all instances under the class lock.
  private static Method findFragmentByWhoMethod = null;
  private static Field mWhoField = null;
  // Maps each id sent to the system to its original request; every read and write is guarded by
  // this.
  private final SparseArray<PendingRequest> pendingRequests = new SparseArray();
  
  public final FragmentManagerWrapper supportFragmentManagerWrapper()
  {
    FragmentManager manager = getSupportFragmentManager();
    return manager != null ? new FragmentManagerWrapper(manager) : null;
  }
  
  @Override
  public final void onAttachFragment(Fragment fragment)
  {
    handleAttachFragment(new FragmentHolder(fragment));
  }
  
  public void handleAttachFragment(FragmentHolder fragment)
  {
    // Keeps the framework's attach handling; an override that skips super drops it.
    super.onAttachFragment((Fragment)fragment.getWrapped());
  }
  
  @Override
  public void startActivityForResult(Intent intent, int requestCode)
  {
    // Only positive codes are tracked and get a new id. Code 0 and negatives pass through
    // unchanged, so a result with code 0 reaches the normal handler.
    super.startActivityForResult(intent, requestCode > 0 ? storePendingRequest(requestCode, null) : requestCode);
  }
  
  @Override
  public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode)
  {
    // Code 0 is tracked too, as only the table leads a result back to the fragment; a negative code
    // asks for no result.
    super.startActivityForResult(intent, requestCode >= 0 ? storePendingRequest(requestCode, fragment) : requestCode);
  }
  
  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // For example, a fragment asks with code 7 and gets id 1. The result arrives as 1, the entry
    // is removed, and the fragment receives 7.
    PendingRequest request = removePendingRequest(requestCode);
    if (request != null)
    {
      if (request.fragment != null) {
        request.fragment.onActivityResult(request.requestCode, resultCode, data);
      } else {
        onFragmentResult(request.requestCode, resultCode, data);
      }
    }
    else
    {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  // Hook for results of requests the activity started itself; it receives the original code and
  // does nothing by default.
  protected void onFragmentResult(int requestCode, int resultCode, Intent data) {}
  
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    synchronized (this)
    {
      int j = this.pendingRequests.size();
      if (j > 0)
      {
        int[] requestIds = new int[j];
        int[] requestCodes = new int[j];
        String[] fragmentWhos = new String[j];
        for (int i = 0; i < j; i++)
        {
          PendingRequest request = this.pendingRequests.valueAt(i);
          requestIds[i] = this.pendingRequests.keyAt(i);
          requestCodes[i] = request.requestCode;
          fragmentWhos[i] = request.fragment != null ? getFragmentWho(request.fragment) : "";
        }
        // Written only when requests are pending; otherwise restore finds null arrays and adds
        // nothing.
        outState.putIntArray("mfe:fxa:savedIds", requestIds);
        outState.putIntArray("mfe:fxa:savedCodes", requestCodes);
        outState.putStringArray("mfe:fxa:savedWhos", fragmentWhos);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    synchronized (this)
    {
      int[] requestIds = savedInstanceState.getIntArray("mfe:fxa:savedIds");
      int[] requestCodes = savedInstanceState.getIntArray("mfe:fxa:savedCodes");
      String[] fragmentWhos = savedInstanceState.getStringArray("mfe:fxa:savedWhos");
      // All three arrays must exist and have equal length, or nothing is restored.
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
            Fragment fragment = findFragmentByWho(fragmentWhos[i]);
            // A request whose fragment cannot be found is dropped, so its later result falls
            // through to super.onActivityResult.
            if (fragment != null) {
              this.pendingRequests.put(requestIds[i], new PendingRequest(requestCodes[i], fragment));
            }
          }
        }
      }
    }
  }
  
  // stores the request under the smallest free id from 1 and returns that id; 0 stays free, as the
  // untracked request code 0 comes back with it
  private int storePendingRequest(int requestCode, Fragment fragment)
  {
    synchronized (this)
    {
      // SparseArray keys are sorted, so the loop walks past the leading run of ids 1, 2, 3 and so
      // on. For example, keys {1, 2, 4} give 3.
      int j = this.pendingRequests.size();
      int i = 0;
      int k = 1;
      while ((i < j) && (k >= this.pendingRequests.keyAt(i)))
      {
        k += 1;
        i += 1;
      }
      // k is never an existing key, so put adds a new entry rather than replacing one.
      this.pendingRequests.put(k, new PendingRequest(requestCode, fragment));
      return k;
    }
  }
  
  private PendingRequest removePendingRequest(int id)
  {
    synchronized (this)
    {
      // Returns null for an unknown id, including 0 and negative codes, which are never stored.
      PendingRequest request = this.pendingRequests.get(id);
      if (request != null) {
        this.pendingRequests.remove(id);
      }
      return request;
    }
  }
  
  private String getFragmentWho(Fragment fragment)
  {
    String who = null;
    try
    {
      synchronized (FragmentExActivity.class)
      {
        if (mWhoField == null)
        {
          // mWho is a private field of the support Fragment, read by reflection; any failure
          // leaves who null.
          mWhoField = Fragment.class.getDeclaredField("mWho");
          mWhoField.setAccessible(true);
        }
      }
      who = (String)mWhoField.get(fragment);
    }
    catch (Exception e) {}
    return who;
  }
  
  private Fragment findFragmentByWho(String who)
  {
    Fragment fragment = null;
    try
    {
      synchronized (FragmentExActivity.class)
      {
        if (findFragmentByWhoMethod == null)
        {
          // Looked up on the manager's runtime class. If the method is missing, the exception is
          // swallowed and null comes back, which drops the request on restore.
          findFragmentByWhoMethod = getSupportFragmentManager().getClass().getDeclaredMethod("findFragmentByWho", new Class[] { String.class });
          findFragmentByWhoMethod.setAccessible(true);
        }
      }
      fragment = (Fragment)findFragmentByWhoMethod.invoke(getSupportFragmentManager(), new Object[] { who });
    }
    catch (Exception e) {}
    return fragment;
  }
  
  // Holds the caller's original request code and the fragment to deliver to, or null when the
  // activity itself asked.
  private static class PendingRequest
  {
    public int requestCode;
    public Fragment fragment;
    
    PendingRequest(int requestCode, Fragment fragment)
    {
      this.requestCode = requestCode;
      this.fragment = fragment;
    }
  }
}
