package com.elmetor.accessibility.vesioncontrol.ConnectionImpl;

import android.content.Context;
import android.os.Build;

import com.elmetor.accessibility.vesioncontrol.controller.ServiceCallback;
import com.elmetor.accessibility.vesioncontrol.controller.ServiceController;

public class AccessibilityServiceConnector {

  private ServiceController connection;
  private final Context appContext;

  private static AccessibilityServiceConnector instance;

  private AccessibilityServiceConnector(Context context) {
    this.appContext = context.getApplicationContext();
    connection =
        (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 ? AccessibilityConnectionV14.factory
            : AccessibilityConnectionLegacy.factory)
            .createController(context);
  }

  public static AccessibilityServiceConnector getInstance(Context appContext) {
    if (instance == null) {
      instance = new AccessibilityServiceConnector(appContext);
    }
    return instance;
  }

  public boolean isEnabled() {
    return connection.isRunning();
  }

  public void openSettings() {
    connection.stop();
  }

  public void addListener(ServiceCallback listener) {
    connection.addCallback(listener);
  }

  public void removeListener(ServiceCallback listener) {
    connection.removeCallback(listener);
  }

}
