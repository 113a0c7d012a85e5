package com.elmetor.accessibility.vesioncontrol.ConnectionImpl;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.support.v4.view.accessibility.AccessibilityManagerCompat;
import android.text.TextUtils;

import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;
import com.elmetor.accessibility.serviceImplementation.ServiceImplementation;
import com.elmetor.accessibility.vesioncontrol.controller.ControllerFactory;
import com.elmetor.accessibility.vesioncontrol.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

class AccessibilityConnectionLegacy extends AccessibilityConnectionBase implements
    ServiceController {

  private static AccessibilityConnectionLegacy instance;

  public static final ControllerFactory factory = new ControllerFactory() {
    @Override
    public ServiceController createController(Context context) {
      if (instance == null) {
        instance = new AccessibilityConnectionLegacy(context);
      }
      return instance;
    }
  };


  private ServiceImplementation serviceHandle;

  private AccessibilityConnectionLegacy(Context context) {
    super(context);
    if (isRunning()) {
      bindEventReceiver();
    }
    AccessibilityManagerCompat.addAccessibilityStateChangeListener(accessibilityManager,
        new AccessibilityManagerCompat.AccessibilityStateChangeListenerCompat() {
          @Override
          public void onAccessibilityStateChanged(boolean isEnabled) {
            enabled = isEnabled;
            if (enabled) {
              serviceHandle = ElmeTorAccessibilityService.getServiceImplementation();
            }
            try {
              AccessibilityStorage.getInstance(AccessibilityConnectionLegacy.this.context)
                  .setAccessibilityDisabled(!enabled);
            } catch (Exception e) {
            }
          }
        });
  }

  @Override
  protected ArrayList<ElmeTorAccessibilityApp> findAccessibilityApps() {
    ArrayList<ElmeTorAccessibilityApp> accessibilityApps = null;
    if (accessibilityApps == null) {
      accessibilityApps = new ArrayList<ElmeTorAccessibilityApp>();
    }
    List<ServiceInfo> apps = accessibilityManager.getAccessibilityServiceList();
    String pkgName = "", classPath = "";
    final String currentPackageName = context.getPackageName();
    for (ServiceInfo app : apps) {
      pkgName = app.applicationInfo.packageName;
      classPath = app.name;
      if (!TextUtils.isEmpty(pkgName)) {
        if ((currentPackageName.equals(pkgName) && classPath
            .equalsIgnoreCase("com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService") && app
            .isEnabled())) {
          // Own service is enabled.
          accessibilityApps.add(toAppInfo(app));
          // found, no more search required.
          break;
        }
      }

    }
    return accessibilityApps;
  }


}
