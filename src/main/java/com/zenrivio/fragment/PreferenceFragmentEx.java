/*
 * Fragment that shows a preference screen, held by a PreferenceHelper, in the ListView of its own
 * layout. A screen set before the activity is created is bound in onActivityCreated, and a screen
 * set afterwards is bound through a main-thread message. The screen's hierarchy state is saved to
 * and restored from the instance state bundle. Stop, destroy and activity-result calls are passed
 * on to the helper.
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
  private boolean attached;
  private PreferenceHelper preferenceHelper;
  /**
   * Message 1 binds the current screen to the list, and message 2 tells the list it can take focus
   * once it has been found.
   */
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
  public void onCreate(Bundle savedInstanceState)
  {
    preferenceHelper = new PreferenceHelper(getActivity(), 100);
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(com.zenrivio.resources.preference.R.layout.preference_fragment, container, false);
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Binds a screen that was set before the view existed. The attached flag set next makes later
    // screen changes bind through the handler instead.
    if (screenReady) {
      bindPreferenceScreen();
    }
    attached = true;
    if (savedInstanceState != null)
    {
      // Restored after binding, so the saved state lands on the screen now shown; with no screen,
      // the saved state is ignored.
      Bundle preferencesState = savedInstanceState.getBundle("mfe:preferences");
      if (preferencesState != null)
      {
        PreferenceScreen screen = currentPreferenceScreen();
        if (screen != null) {
          screen.restoreHierarchyState(preferencesState);
        }
      }
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    PreferenceScreen screen = currentPreferenceScreen();
    if (screen != null)
    {
      Bundle preferencesState = new Bundle();
      screen.saveHierarchyState(preferencesState);
      outState.putBundle("mfe:preferences", preferencesState);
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
    // Queued messages are dropped together with the view, so no bind or focus message runs against
    // the cleared list.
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
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    preferenceHelper.dispatchActivityResult(requestCode, resultCode, data);
  }
  
  public void onPreferenceScreenChanged(PreferenceScreen screen)
  {
    // Binds only when the helper reports a change and the screen is not null. The hasMessages
    // check keeps a single bind queued across several quick changes.
    if (preferenceHelper.setPreferences(screen) && screen != null)
    {
      screenReady = true;
      if ((attached) && (!handler.hasMessages(1))) {
        handler.sendEmptyMessage(1);
      }
    }
  }
  
  public PreferenceScreen currentPreferenceScreen()
  {
    return preferenceHelper.getPreferenceScreen();
  }
  
  public void inflatePreferenceXml(int xmlResId)
    throws IllegalAccessException, InvocationTargetException
  {
    // Inflates into the current screen, then takes the same change-and-bind path as a screen that
    // is set directly.
    onPreferenceScreenChanged(preferenceHelper.inflateFromResource(getActivity(), xmlResId, currentPreferenceScreen()));
  }
  
  public Preference findPreference(CharSequence key)
  {
    return preferenceHelper.findPreference(key);
  }
  
  public ListView getListView()
  {
    // Can return null when the view is not created yet or holds no ListView with the id
    // android.R.id.list.
    ensureListView();
    return listView;
  }
  
  private void bindPreferenceScreen()
  {
    PreferenceScreen screen = currentPreferenceScreen();
    if (screen != null) {
      screen.bind(getListView());
    }
  }
  
  private void ensureListView()
  {
    if (listView == null)
    {
      View view = getView();
      if (view != null)
      {
        View listCandidate = view.findViewById(android.R.id.list);
        if ((listCandidate instanceof ListView))
        {
          listView = ((ListView)listCandidate);
          // Focus is requested only once, when the list is first found.
          handler.sendEmptyMessage(2);
        }
      }
    }
  }
}
