/*
 * Controller used on API 14 and above, created once through factory and registered as the
 * accessibility manager's state listener. It looks for this package's own service among the
 * enabled services that report generic feedback. Each state change updates enabled, refreshes the
 * service handle on enable, logs, and stores the inverted flag in AccessibilityStorage.
 */
package com.elmetor.accessibility.vesioncontrol.ConnectionImpl;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;
import com.elmetor.accessibility.serviceImplementation.ServiceImplementation;
import com.elmetor.accessibility.vesioncontrol.controller.ControllerFactory;
import com.elmetor.accessibility.vesioncontrol.controller.ServiceController;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

class AccessibilityConnectionV14 extends AccessibilityConnectionBase implements
    AccessibilityManager.AccessibilityStateChangeListener {


  protected static String TAG = "IntelSecurityAccessibilityManagerV14";
  /**
   * Created on the first createController call; later calls return it and ignore their context.
   */
  private static AccessibilityConnectionV14 instance;

  public static final ControllerFactory factory = new ControllerFactory() {

    @Override
    public ServiceController createController(Context context) {
      if (instance == null) {
        instance = new AccessibilityConnectionV14(context);
      }
      return instance;
    }
  };

  private ServiceImplementation serviceHandle;

  private AccessibilityConnectionV14(Context context) {
    super(context);
    if (isRunning()) {
    }
    // Registering this object makes onAccessibilityStateChanged run on each change of the global
    // accessibility switch.
    accessibilityManager.addAccessibilityStateChangeListener(this);
  }

  @Override
  public void onAccessibilityStateChanged(boolean isEnabled) {
    enabled = isEnabled;
    if (enabled) {
      // The handle is refreshed only when accessibility turns on; turning it off keeps the old
      // value.
      serviceHandle = ElmeTorAccessibilityService.getServiceImplementation();
    }
    DebugLog.debug(TAG, "onAccessibilityStateChanged " + enabled);
    try {
      // Storage exceptions are caught and dropped so the state callback always finishes.
      AccessibilityStorage.getInstance(context).setAccessibilityDisabled(!enabled);
    } catch (Exception e) {
    }
  }


  /**
   * Returns at most one entry: the first enabled service whose package equals this app's package
   * and whose class name equals the service class exactly. Entries with an empty package or class
   * name are skipped.
   */
  @Override
  protected ArrayList<ElmeTorAccessibilityApp> findAccessibilityApps() {
    ArrayList<ElmeTorAccessibilityApp> accessibilityApps = null;
    if (accessibilityApps == null) {
      accessibilityApps = new ArrayList<ElmeTorAccessibilityApp>();
    }
    List<AccessibilityServiceInfo> apps =
        accessibilityManager
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC);
    String pkgName = "", classPath = "";
    final String currentPackageName = context.getPackageName();
    for (AccessibilityServiceInfo app : apps) {
      pkgName = app.getResolveInfo().serviceInfo.packageName;
      classPath = app.getResolveInfo().serviceInfo.name;
      if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(classPath)) {
        if ((currentPackageName.equals(pkgName) && classPath
            .equals("com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService"))) {
          // Own service is enabled.
          accessibilityApps.add(toAppInfo(app.getResolveInfo().serviceInfo));
          // found, no more search required.
          break;
        }
      }

    }

    return accessibilityApps;
  }


}
