package com.zenrivio.fbreport;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Singleton that sends accessibility and tour events to the analytics client. Every accessibility
 * setter logs under the same ACCESSIBILITY event name, each with one parameter, so readers tell
 * the events apart by their parameter key.
 */
public final class McAfeeFBAnalytics {
  enum FBAnalytics_KEYS
  {
    ACCESSIBILITY,  TOUR_STAGE;
    
    private FBAnalytics_KEYS() {}
  }
  
  enum FBAnalytics_Param_Keys
  {
    /**
     * The string, not the enum name, is the parameter key that gets sent. Renaming a constant
     * leaves the key unchanged, but editing the string changes the key.
     */
    ACCESSIBILITY_SUPPORT_STATE("AccDevSupportState"),  ACCESSIBILITY_STATE("AccState"),  ACCESSIBILITY_OPERATION_ORIGIN("AccOperationOrigin"),  ACCESSIBILITY_OPERATION_RESULT("AccOperationResult");
    
    String value;
    
    private FBAnalytics_Param_Keys(String paramString)
    {
      value = paramString;
    }
  }
  
  public static McAfeeFBAnalytics instance = null;
  Context appContext;
  private FirebaseAnalytics analytics;
  
  McAfeeFBAnalytics(Context paramContext)
  {
    // Keeps the application context so that the singleton holds no Activity.
    appContext = paramContext.getApplicationContext();
    initAnalytics(appContext);
  }
  
  /**
   * Only the first caller's context is used; later contexts are ignored.
   */
  public static synchronized McAfeeFBAnalytics getInstance(Context paramContext)
  {
    if (instance == null) {
      instance = new McAfeeFBAnalytics(paramContext);
    }
    return instance;
  }
  
  private void initAnalytics(Context paramContext)
  {
    appContext = paramContext;
    analytics = FirebaseAnalytics.getInstance(appContext);
  }
  
  public void setAccessibilitySupportState(String paramString)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString(FBAnalytics_Param_Keys.ACCESSIBILITY_SUPPORT_STATE.value, paramString);
    analytics.logEvent(FBAnalytics_KEYS.ACCESSIBILITY.name(), localBundle);
  }
  
  /**
   * Sends "on" or "off" rather than a boolean.
   */
  public void setAccessibilityState(boolean paramBoolean)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString(FBAnalytics_Param_Keys.ACCESSIBILITY_STATE.value, paramBoolean ? "on" : "off");
    analytics.logEvent(FBAnalytics_KEYS.ACCESSIBILITY.name(), localBundle);
  }
  
  public void setAccessibilityOperationOrigin(String paramString)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString(FBAnalytics_Param_Keys.ACCESSIBILITY_OPERATION_ORIGIN.value, paramString);
    analytics.logEvent(FBAnalytics_KEYS.ACCESSIBILITY.name(), localBundle);
  }
  
  public void reportAccessibilityFailed()
  {
    Bundle localBundle = new Bundle();
    localBundle.putString(FBAnalytics_Param_Keys.ACCESSIBILITY_OPERATION_RESULT.value, "failed");
    analytics.logEvent(FBAnalytics_KEYS.ACCESSIBILITY.name(), localBundle);
  }
  
  /**
   * The tutorial begin and complete events use fixed event names and a "value" parameter, not the
   * enum keys.
   */
  public void reportTutorialBegin()
  {
    Bundle localBundle = new Bundle();
    localBundle.putString("value", "tour_begin");
    analytics.logEvent("tutorial_begin", localBundle);
  }
  
  public void setTourStage(String paramString)
  {
    Bundle localBundle = new Bundle();
    localBundle.putString("value", paramString);
    analytics.logEvent(FBAnalytics_KEYS.TOUR_STAGE.name(), localBundle);
  }
  
  public void reportTutorialComplete()
  {
    Bundle localBundle = new Bundle();
    localBundle.putString("value", "tour_finished");
    analytics.logEvent("tutorial_complete", localBundle);
  }
}
