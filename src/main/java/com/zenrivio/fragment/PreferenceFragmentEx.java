/*
 * A fragment that shows a PreferenceScreen in a ListView. It keeps the screen in a
 * PreferenceHelper and forwards stop, destroy and activity results to it. A main-thread Handler
 * does deferred work: message 1 binds the screen to the list and message 2 offers the list as
 * focusable. A screen set before onActivityCreated is bound there directly, and after that each
 * change posts message 1. The screen's hierarchy state is saved under mfe:preferences and restored
 * once the activity is created.
 */
package com.zenrivio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;

public class PreferenceFragmentEx
  extends FragmentEx
{
  /**
   * Set in onActivityCreated; before that, screen changes only set screenReady and the bind waits
   * until then.
   */
  private boolean attached;
  private PreferenceHelper preferenceHelper;
  private Handler handler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message message)
    {
      switch (message.what)
      {
      case 1: 
        bindPreferenceScreen();
        break;
      case 2: 
        // listView is used here without a null check; onDestroyView removes this message in the
        // same step that clears the field, so it cannot run against a null list.
        listView.focusableViewAvailable(listView);
        break;
      default: 
        break;
      }
    }
  };
  private ListView listView;
  private boolean screenReady;
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    preferenceHelper = new PreferenceHelper(getActivity(), 100);
    super.onCreate(paramBundle);
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return paramLayoutInflater.inflate(com.zenrivio.resources.preference.R.layout.preference_fragment, paramViewGroup, false);
  }
  
  @Override
  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    if (screenReady) {
      bindPreferenceScreen();
    }
    attached = true;
    if (paramBundle != null)
    {
      Bundle preferencesState = paramBundle.getBundle("mfe:preferences");
      if (preferencesState != null)
      {
        PreferenceScreen localPreferenceScreen = currentPreferenceScreen();
        if (localPreferenceScreen != null) {
          localPreferenceScreen.restoreHierarchyState(preferencesState);
        }
      }
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    PreferenceScreen localPreferenceScreen = currentPreferenceScreen();
    if (localPreferenceScreen != null)
    {
      Bundle localBundle = new Bundle();
      localPreferenceScreen.saveHierarchyState(localBundle);
      paramBundle.putBundle("mfe:preferences", localBundle);
    }
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    preferenceHelper.dispatchActivityStop();
  }
  
  @Override
  public void onDestroyView()
  {
    listView = null;
    handler.removeMessages(2);
    handler.removeMessages(1);
    super.onDestroyView();
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    preferenceHelper.dispatchActivityDestroy();
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
  {
    super.onActivityResult(requestCode, resultCode, paramIntent);
    preferenceHelper.dispatchActivityResult(requestCode, resultCode, paramIntent);
  }
  
  public void onPreferenceScreenChanged(PreferenceScreen paramPreferenceScreen)
  {
    if (preferenceHelper.setPreferences(paramPreferenceScreen) && paramPreferenceScreen != null)
    {
      screenReady = true;
      // Checking hasMessages(1) merges several changes made before the handler runs into one bind.
      if ((attached) && (!handler.hasMessages(1))) {
        handler.sendEmptyMessage(1);
      }
    }
  }
  
  public PreferenceScreen currentPreferenceScreen()
  {
    return preferenceHelper.getPreferenceScreen();
  }
  
  public void inflatePreferenceXml(int paramInt)
    throws IllegalAccessException, InvocationTargetException
  {
    // The current screen is passed to the helper with the resource id, and whatever screen it
    // returns goes through onPreferenceScreenChanged.
    onPreferenceScreenChanged(preferenceHelper.inflateFromResource(getActivity(), paramInt, currentPreferenceScreen()));
  }
  
  public Preference findPreference(CharSequence paramCharSequence)
  {
    return preferenceHelper.findPreference(paramCharSequence);
  }
  
  public ListView getListView()
  {
    // Can return null when the view is not created yet or has no ListView at android.R.id.list.
    ensureListView();
    return listView;
  }
  
  private void bindPreferenceScreen()
  {
    PreferenceScreen localPreferenceScreen = currentPreferenceScreen();
    if (localPreferenceScreen != null) {
      localPreferenceScreen.bind(getListView());
    }
  }
  
  private void ensureListView()
  {
    if (listView == null)
    {
      View localView = getView();
      if (localView != null)
      {
        View listCandidate = localView.findViewById(android.R.id.list);
        if ((listCandidate instanceof ListView))
        {
          // The list is cached only when the view found is a ListView, and message 2 is sent each
          // time the field is filled this way.
          listView = ((ListView)listCandidate);
          handler.sendEmptyMessage(2);
        }
      }
    }
  }
}
