/*
 * Provides the shared part of the accessibility controllers. Subclasses supply
 * findAccessibilityApps, and isRunning combines it with a scan of the services running in this
 * process. Callback registration is forwarded to the process-wide
 * AccessibilityEventReceiverManager singleton. When the enabled service belongs to another
 * package, bindEventReceiver binds to that package's event-receiver action, and the connection
 * then registers receiverStub there. After that, each remote callback becomes an event posted to
 * the manager, tagged with its API_TYPE.
 */
package com.elmetor.accessibility.vesioncontrol.ConnectionImpl;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.accessibility.AccessibilityManager;

import com.elmetor.accessibility.IElmeTorRemoteAccessibilityEventReceiver;
import com.elmetor.accessibility.IElmeTorRemoteAccessibilityListenerService;
import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;
import com.elmetor.accessibility.vesioncontrol.controller.ServiceCallback;
import com.elmetor.accessibility.vesioncontrol.controller.ServiceController;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AccessibilityConnectionBase implements ServiceController {

  /**
   * Fetched once from the application context; subclasses query it for service lists and register
   * their state listeners on it.
   */
  final AccessibilityManager accessibilityManager;
  protected final Context context;
  /**
   * Last accessibility state reported to a subclass's state listener; only subclasses write it.
   */
  boolean enabled;

  AccessibilityConnectionBase(Context context) {
    // Keeping the application context lets this long-lived controller avoid holding an activity
    // that a caller passed in.
    this.context = context.getApplicationContext();
    accessibilityManager =
        (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
  }

  /**
   * Turns an implicit intent into an explicit one. It returns a copy with its component set only
   * when exactly one service matches; with zero or several matches it returns null.
   */
  private static Intent resolveService(final Context context, final Intent intent) {
    Intent serviceIntent = null;
    final List<ResolveInfo> rInfos =
        context.getPackageManager().queryIntentServices(intent, 0);
    if (rInfos != null && rInfos.size() == 1) { // we got a guaranteed 'single' match
      final ResolveInfo rInfo = rInfos.get(0);
      final String packageName = rInfo.serviceInfo.packageName;
      final String className = rInfo.serviceInfo.name;
      final ComponentName component = new ComponentName(packageName, className);
      // The copy keeps the caller's action and extras and leaves the original intent unchanged.
      serviceIntent = new Intent(intent);
      serviceIntent.setComponent(component);
    }
    return serviceIntent;
  }

  /**
   * Subclasses return this package's own enabled service entry, if any. Callers treat an empty
   * list as not enabled, and bindEventReceiver binds to element 0.
   */
  abstract protected ArrayList<ElmeTorAccessibilityApp> findAccessibilityApps();

  @Override
  public boolean isRunning() {
    // Both conditions must hold; short-circuiting skips the running-service scan when no enabled
    // entry is found.
    return (findAccessibilityApps().size() > 0 && isServiceRunning());
  }


  /**
   * Matches a running service in this process whose class name contains the simple name of
   * ElmeTorAccessibilityService; this is containment, not equality.
   */
  private boolean isServiceRunning() {
    boolean result = false;
    int myPid = android.os.Process.myPid();
    ActivityManager manager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> runningService =
        manager.getRunningServices(Integer.MAX_VALUE);
    if(runningService!=null) {
      for (Iterator<ActivityManager.RunningServiceInfo> iterator = runningService.iterator(); iterator.hasNext(); ) {
        ActivityManager.RunningServiceInfo service = iterator.next();
        if (service.pid == myPid && service.service.getClassName().toString().contains(ElmeTorAccessibilityService.class.getSimpleName())) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Reads the integer metadata entry "com.elmetor.accessibility.version"; getInt yields 0 when
   * that key is absent.
   */
  protected ElmeTorAccessibilityApp toAppInfo(ServiceInfo info) {
    ElmeTorAccessibilityApp app = new ElmeTorAccessibilityApp();
    app.setPkgName(info.packageName);
    Bundle metaData = info.metaData;
    app.setVersion(metaData
        .getInt("com.elmetor.accessibility.version"));
    return app;
  }

  @Override
  public void addCallback(ServiceCallback listener) {
    AccessibilityEventReceiverManager.getInstance().addListener(listener);
  }

  @Override
  public void removeCallback(ServiceCallback listener) {
    AccessibilityEventReceiverManager.getInstance().removeListener(listener);
  }

  @Override
  public void stop() {
    // FLAG_ACTIVITY_NEW_TASK is required because the context here is the application context, not
    // an activity.
    Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
        Intent.FLAG_ACTIVITY_NEW_TASK |
        Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
        Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }


  /**
   * On connect it wraps the binder as the remote listener service and hands it receiverStub, so
   * the remote side can push events back into this process.
   */
  private final ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      eventReceiverListener = IElmeTorRemoteAccessibilityListenerService.Stub
          .asInterface(service);
      DebugLog.debug("ISBaseAccessibility","Event Receiver service onServiceConnected "+ name.getPackageName());
      if (eventReceiverListener != null) {
        try {
          eventReceiverListener.registerCallback(receiverStub);
          DebugLog.debug("ISBaseAccessibility","Register call back ");
        } catch (RemoteException e) {
          DebugLog.errorThrowable("ISBaseAccessibility","Exception ",e);

        }

      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      eventReceiverListener = null;
    }
  };

  /**
   * Proxy for the remote listener service; it is null before the first connect and after a
   * disconnect.
   */
  private IElmeTorRemoteAccessibilityListenerService eventReceiverListener;

  /**
   * Each method runs on a binder thread and only posts to the manager queue, so listeners receive
   * events on the manager's dispatch thread.
   */
  private final IElmeTorRemoteAccessibilityEventReceiver receiverStub = new IElmeTorRemoteAccessibilityEventReceiver.Stub() {
    @Override
    public void onAccessibilityEventReceived(String e) throws RemoteException {
      DebugLog.debug("ISBaseAccessibility", "event Json " + e);
      AccessibilityEventReceiverManager.getInstance().postEvent(AccessibilityEventReceiverManager.API_TYPE.accessibility_event,e);
    }

    @Override
    public void onAccessibilityServiceConnected() throws RemoteException {
      DebugLog.debug("ISBaseAccessibility", "onAccessibilityServiceConnected");
      // The service_connected branch of dispatch ignores the value, so an empty string is enough.
      AccessibilityEventReceiverManager.getInstance().postEvent(AccessibilityEventReceiverManager.API_TYPE.service_connected,"");
    }

    @Override
    public void onGestureReceived(int gestureName) throws RemoteException {
      // The int is autoboxed to Integer, which dispatch casts back before calling notifyProgress.
      AccessibilityEventReceiverManager.getInstance().postEvent(AccessibilityEventReceiverManager.API_TYPE.guesture,gestureName);
    }

    @Override
    public void onKeyEventReceived(int type) throws RemoteException {
      AccessibilityEventReceiverManager.getInstance().postEvent(AccessibilityEventReceiverManager.API_TYPE.key_press,type);
    }
  };

 /**
  * The action is the app's package name plus ".intent.action.bindeventreceiver", which
  * ElmeTorAccessibilityBinderService.onBind answers with its listener stub.
  */
 void bindEventReceiver() {

    ArrayList<ElmeTorAccessibilityApp> accessibilityApps = findAccessibilityApps();
    ElmeTorAccessibilityApp app = accessibilityApps.get(0);
    // only bind when the enabled service lives in another package
    if(!context.getPackageName().equals(app.getPkgName())){
      context.bindService(
          resolveService(context, new Intent(app.getPkgName()+".intent.action.bindeventreceiver")),
          serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

}
