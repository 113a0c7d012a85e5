/*
 * Sends usage events to Firebase Analytics through one shared instance that holds a
 * FirebaseAnalytics handle built from the application context. Each report method builds a fresh
 * Bundle with one string parameter and logs it at once. The accessibility methods all log the
 * event ACCESSIBILITY and differ only in the parameter key, which comes from the nested enum's
 * string value. The tour methods use a parameter named value, with tutorial_begin and
 * tutorial_complete as fixed event names and TOUR_STAGE for stages in between.
 */
package com.zenrivio.fbreport;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class McAfeeFBAnalytics {
  /**
   * Event names are sent through name(), so renaming a constant changes the event name that is
   * logged.
   */
  enum FBAnalytics_KEYS
  {
    ACCESSIBILITY,  TOUR_STAGE;
    
    private FBAnalytics_KEYS() {}
  }
  
  enum FBAnalytics_Param_Keys
  {
    /**
     * Each constant carries the short parameter key that is actually sent; the constant's own name
     * is never logged.
     */
    ACCESSIBILITY_SUPPORT_STATE("AccDevSupportState"),  ACCESSIBILITY_STATE("AccState"),  ACCESSIBILITY_OPERATION_ORIGIN("AccOperationOrigin"),  ACCESSIBILITY_OPERATION_RESULT("AccOperationResult");
    
    String value;
    
    private FBAnalytics_Param_Keys(String value)
    {
      this.value = value;
    }
  }
  
  public static McAfeeFBAnalytics instance = null;
  Context appContext;
  private FirebaseAnalytics analytics;
  
  McAfeeFBAnalytics(Context context)
  {
    appContext = context.getApplicationContext();
    initAnalytics(appContext);
  }
  
  /**
   * Synchronized so that concurrent first calls still create a single instance; only the first
   * caller's context is used, and later contexts are ignored.
   */
  public static synchronized McAfeeFBAnalytics getInstance(Context context)
  {
    if (instance == null) {
      instance = new McAfeeFBAnalytics(context);
    }
    return instance;
  }
  
  private void initAnalytics(Context context)
  {
    appContext = context;
    analytics = FirebaseAnalytics.getInstance(appContext);
  }
  
  public void setAccessibilitySupportState(String state)
  {
    Bundle params = new Bundle();
    params.putString(FBAnalytics_Param_Keys.ACCESSIBILITY_SUPPORT_STATE.value, state);
    analytics.logEvent(FBAnalytics_KEYS.ACCESSIBILITY.name(), params);
  }
  
  public void setAccessibilityState(boolean enabled)
  {
    Bundle params = new Bundle();
    // Maps the flag to text, so true sends AccState with the value on.
    params.putString(FBAnalytics_Param_Keys.ACCESSIBILITY_STATE.value, enabled ? "on" : "off");
    analytics.logEvent(FBAnalytics_KEYS.ACCESSIBILITY.name(), params);
  }
  
  public void setAccessibilityOperationOrigin(String origin)
  {
    Bundle params = new Bundle();
    params.putString(FBAnalytics_Param_Keys.ACCESSIBILITY_OPERATION_ORIGIN.value, origin);
    analytics.logEvent(FBAnalytics_KEYS.ACCESSIBILITY.name(), params);
  }
  
  public void reportAccessibilityFailed()
  {
    Bundle params = new Bundle();
    params.putString(FBAnalytics_Param_Keys.ACCESSIBILITY_OPERATION_RESULT.value, "failed");
    analytics.logEvent(FBAnalytics_KEYS.ACCESSIBILITY.name(), params);
  }
  
  public void reportTutorialBegin()
  {
    Bundle params = new Bundle();
    params.putString("value", "tour_begin");
    analytics.logEvent("tutorial_begin", params);
  }
  
  public void setTourStage(String stage)
  {
    Bundle params = new Bundle();
    params.putString("value", stage);
    analytics.logEvent(FBAnalytics_KEYS.TOUR_STAGE.name(), params);
  }
  
  public void reportTutorialComplete()
  {
    Bundle params = new Bundle();
    params.putString("value", "tour_finished");
    analytics.logEvent("tutorial_complete", params);
  }
}
