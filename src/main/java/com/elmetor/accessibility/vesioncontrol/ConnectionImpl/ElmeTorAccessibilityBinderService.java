/*
 * Bound service that lets clients in other packages use this app's accessibility service. onBind
 * returns one of two stubs, chosen by intent action. The listener stub lets a client register an
 * event receiver; this service then joins AccessibilityEventReceiverManager as a ServiceCallback
 * and rebroadcasts each event to every registered receiver. The manager stub lets a client toggle
 * the accessibility service component and run commands on it; both are posted to the handler
 * created in onCreate.
 */
package com.elmetor.accessibility.vesioncontrol.ConnectionImpl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.elmetor.accessibility.AccessibilityLogger;
import com.elmetor.accessibility.Constants;
import com.elmetor.accessibility.IElmeTorRemoteAccessibilityEventReceiver;
import com.elmetor.accessibility.IElmeTorRemoteAccessibilityListenerService;
import com.elmetor.accessibility.IElmeTorRemoteAccessibilityResultCallback;
import com.elmetor.accessibility.IElmeTorRemoteAccessibilityServiceManager;
import com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService;
import com.elmetor.accessibility.vesioncontrol.controller.ServiceCallback;
import com.zenrivio.debug.DebugLog;

public class ElmeTorAccessibilityBinderService extends Service implements ServiceCallback {

    /**
     * Bound to the looper of the thread that ran onCreate. Manager-stub calls arrive on binder
     * threads and are posted here, so component changes and actions run on that looper. It is
     * cleared in onDestroy.
     */
    private Handler handler;
    /**
     * Tracks receivers by binder and drops those whose process dies. It also provides the
     * begin/finish broadcast pattern used by the notify methods.
     */
    private final RemoteCallbackList<IElmeTorRemoteAccessibilityEventReceiver> callbacks = new RemoteCallbackList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        if (Looper.myLooper() != null) {
            handler = new Handler(Looper.myLooper());
        }
    }

    @Override
    public void onDestroy() {
        handler = null;
        super.onDestroy();
    }


    private final IElmeTorRemoteAccessibilityListenerService.Stub listenerStub = new IElmeTorRemoteAccessibilityListenerService.Stub() {
        @Override
        public void registerCallback(IElmeTorRemoteAccessibilityEventReceiver callback)
                throws RemoteException {
            DebugLog.debug("MABinderService", "[ACC] IRemoteAccessibilityListenerService received ");
            addReceiver(callback);
            // Repeated registration is harmless because addListener ignores duplicates.
            registerWithManager();
        }

        @Override
        public void unregisterCallback(IElmeTorRemoteAccessibilityEventReceiver callback)
                throws RemoteException {
            if (callback != null) {
                removeReceiver(callback);
            }
        }
    };

    /**
     * Null receivers are skipped; register ignores a receiver that is already in the list.
     */
    public void addReceiver(IElmeTorRemoteAccessibilityEventReceiver callback) {
        if (callback != null) {
            callbacks.register(callback);
        }
    }

    public void removeReceiver(IElmeTorRemoteAccessibilityEventReceiver callback) {
        // Only the receiver is removed; this service stays a manager listener.
        callbacks.unregister(callback);
    }

    private void registerWithManager() {
        AccessibilityEventReceiverManager.getInstance().addListener(this);
    }


    private final IElmeTorRemoteAccessibilityServiceManager.Stub managerStub = new IElmeTorRemoteAccessibilityServiceManager.Stub() {
        @Override
        public void enableComponentState(int state, int flag) throws RemoteException {
            DebugLog.debug("MABinderService", "[ACC] IMcAfeeRemoteAccessibilityServiceManager enableComponentState ");
            // Final copies let the anonymous Runnable capture the arguments.
            final int state_1 = state;
            final int flag_1 = flag;
            // Moves the PackageManager call off the binder thread onto the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AccessibilityLogger.log("MABinderService", "Enabling the service");
                    // The target is always this app's ElmeTorAccessibilityService component; state
                    // and flag are passed through unchanged.
                    setComponentState(
                            new ComponentName(getApplicationContext().getPackageName(),
                                    "com.elmetor.accessibility.serviceImplementation.ElmeTorAccessibilityService"),
                            state_1, flag_1);
                }
            });
        }

        @Override
        public void showSystemPageAfter(long delay) {
            //ignore . 
        }

        @Override
        public void performAction(String command, int timeout,
                                  final IElmeTorRemoteAccessibilityResultCallback callback)
                throws RemoteException {

            final String commandString = command;
            final int timeOutLocal = timeout;
            final IElmeTorRemoteAccessibilityResultCallback callbackLocal = callback;
            // The binder call returns at once, and the result reaches the client later through its
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AccessibilityLogger.log("MABinderService", "[ACC] Enabling the service");
                    performAction2(commandString, timeOutLocal, callbackLocal);
                }
            });

        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        IBinder service = null;
        if ((getApplicationContext().getPackageName() + ".intent.action.bindeventreceiver")
                .equals(intent.getAction())) {
            service = listenerStub;
        } else if ((getApplicationContext().getPackageName() + ".intent.action.bindmanager").equals(
                intent.getAction())) {
            service = managerStub;
        } else {
            DebugLog.debug(getApplicationContext().getPackageName(), "[ACC] " + intent.getAction());
        }
        return service;
    }


    /**
     * A null component name is ignored; otherwise state and mode go straight to
     * setComponentEnabledSetting.
     */
    public void setComponentState(ComponentName componentName, int state, int mode) {
        if (componentName != null) {
            PackageManager pm = getApplicationContext().getPackageManager();
            pm.setComponentEnabledSetting(
                    componentName,
                    state,
                    mode);
        }
    }

    /**
     * Runs the command on the live service implementation while holding its monitor, so concurrent
     * actions run one at a time, and passes the result's ordinal to the callback. Without an
     * implementation, the callback gets SERVICE_NOT_INITILIZED's ordinal instead.
     */
    public void performAction2(String command, final long timeOutLocal,
                               final IElmeTorRemoteAccessibilityResultCallback callbackLocal) {
        if (ElmeTorAccessibilityService.getServiceImplementation() != null) {
            synchronized (ElmeTorAccessibilityService.getServiceImplementation()) {
                try {
                    Constants.PerformActionErrorCode result = ElmeTorAccessibilityService
                            .getServiceImplementation()
                            .performAction(command, timeOutLocal);
                    if (callbackLocal != null) {
                        // If delivery to the client fails, the RemoteException is only logged
                        // below.
                        callbackLocal.onResult(result.ordinal());
                    }
                } catch (RemoteException e) {
                    AccessibilityLogger.logError("MABinderService", "Exception", e);
                }
            }
        } else {
            if (callbackLocal != null) {
                try {
                    callbackLocal.onResult(Constants.PerformActionErrorCode.SERVICE_NOT_INITILIZED.ordinal());
                } catch (RemoteException e) {

                    AccessibilityLogger.logError("MABinderService", "exception ", e);
                }
            }
        }
    }

    /**
     * Called on the manager's dispatch thread for accessibility_event messages. beginBroadcast
     * snapshots the receivers. A RemoteException from one receiver is logged and the rest still
     * get the event. finishBroadcast must follow, because a second beginBroadcast during an open
     * broadcast throws.
     */
    @Override
    public void notifyMessage(String message) {
        int count = callbacks.beginBroadcast();
        IElmeTorRemoteAccessibilityEventReceiver broadCastItem;
        AccessibilityLogger.log("MABinderService", "[ACC] BroadcastEvent");
        for (int i = 0; i < count; i++) {
            try {
                broadCastItem = callbacks.getBroadcastItem(i);
                broadCastItem.onAccessibilityEventReceived(message);
            } catch (RemoteException e) {
                DebugLog.errorThrowable("MABinderService", "Exception ", e);
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Same broadcast pattern, forwarding key_press values to each receiver's onKeyEventReceived.
     */
    @Override
    public void notifyState(int type) {
        int count = callbacks.beginBroadcast();
        IElmeTorRemoteAccessibilityEventReceiver broadCastItem;
        for (int i = 0; i < count; i++) {
            try {
                broadCastItem = callbacks.getBroadcastItem(i);
                broadCastItem.onKeyEventReceived(type);
            } catch (RemoteException e) {
                DebugLog.errorThrowable("MABinderService", "Exception ", e);
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Forwards service_connected to every receiver as onAccessibilityServiceConnected.
     */
    @Override
    public void onComplete() {
        int count = callbacks.beginBroadcast();
        IElmeTorRemoteAccessibilityEventReceiver broadCastItem;
        for (int i = 0; i < count; i++) {
            try {
                broadCastItem = callbacks.getBroadcastItem(i);
                broadCastItem.onAccessibilityServiceConnected();
            } catch (RemoteException e) {
                DebugLog.errorThrowable("MABinderService", "Exception ", e);
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Forwards gesture values to each receiver's onGestureReceived.
     */
    @Override
    public void notifyProgress(int type) {
        int count = callbacks.beginBroadcast();
        IElmeTorRemoteAccessibilityEventReceiver broadCastItem;
        for (int i = 0; i < count; i++) {
            try {
                broadCastItem = callbacks.getBroadcastItem(i);
                broadCastItem.onGestureReceived(type);
            } catch (RemoteException e) {
                DebugLog.errorThrowable("MABinderService", "Exception ", e);
            }
        }
        callbacks.finishBroadcast();
    }
}
