/*
 * Extends the license-driven component with app-level services. On enable it runs the base startup
 * first, then registers a RemainTimePresenter with the state notifier and the mode manager, and
 * starts the feedback uploader, a package broadcast receiver, the battery notifier, whitelist
 * defaults, an optional GMS check, retention notifications, the notification assistant,
 * instrumentation, residual files and the synchronizer. On disable it runs the base teardown and
 * then removes the listener, receiver and notifier parts. Install and removal broadcasts for
 * "com.quavevex.suite" switch two stored report flags through updateSuiteReportState.
 */
package com.zenrivio.batteryadvisor.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.batteryadvisor.activity.remaintime.RemainTimePresenter;
import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.alerts.ConfigWatcher;
import com.zenrivio.batteryadvisor.alerts.triggers.RetentionNotificationManager;
import com.zenrivio.batteryadvisor.battery.FeedbackUploader;
import com.zenrivio.batteryadvisor.cdw.InstrumentationManager;
import com.zenrivio.batteryadvisor.gms.GMSCheckTask;
import com.zenrivio.batteryadvisor.gms.GMSUtils;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.state.StateNotifier;
import com.zenrivio.batteryoptimizer.whitelist.WhiteListManager;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.notifyassist.initializers.AppInitializer;
import com.zenrivio.datacollection.synchronizer.Synchronizer;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.residualfiles.ResidualFileManager;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

public class MBAComponent extends BAComponent {

    /**
     * Registered in enableBA and unregistered in disableBA. Android throws
     * IllegalArgumentException when a receiver that is not registered is unregistered, so the two
     * must stay paired.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String data = intent.getDataString();
                String action = intent.getAction();
                // Strips the eight-character "package:" prefix for the log, e.g. "package:com.a.b"
                // becomes "com.a.b".
                Log.d("jdoe", data.substring(8) + ", " + action);
                if (!TextUtils.isEmpty(action)) {
                    if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                        // The match uses contains, so any package whose name includes this string
                        // counts.
                        if (!TextUtils.isEmpty(data) && data.contains("com.quavevex.suite")) {
                            updateSuiteReportState(true);
                        }
                    } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        if (!TextUtils.isEmpty(data) && data.contains("com.quavevex.suite")) {
                            updateSuiteReportState(false);
                        }
                    }
                }
            }
        }

    };

    /**
     * A new instance is created on each enable. disableBA must remove that same instance from all
     * three sources it was added to.
     */
    private RemainTimePresenter advisorListener;

    public MBAComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void disableBA() {
        DebugLog.debug("MBAComponent", "disableBA()");
        // Base teardown runs first, then the subclass services are stopped.
        super.disableBA();

        StateNotifier.getInstance(appContext).removeListener(advisorListener);
        OptimizationManager.getInstance(appContext).getModeManager()
                .removeChangeListener(advisorListener);
        OptimizationManager.getInstance(appContext).getModeManager()
                .removeStateListener(advisorListener);
        FeedbackUploader.getInstance(appContext).unregister();

        // Paired with the registration in enableBA, which always precedes a disable reached
        // through the license path.
        appContext.unregisterReceiver(packageReceiver);

        BatteryNotifier.getInstance(appContext).stop();

        // clear white list cache
        WhiteListManager.getInstance(appContext).resetLoaded();
        
        RetentionNotificationManager.getInstance(appContext).stop();
    }

    /**
     * When the suite is installed, this clears "enabled" in "ba.cloud.report" and
     * "enable_ba_cloud_report" in "ba.cfg". When it is removed, it sets both. Defaults are false
     * and true, and a write happens only when the stored value differs from the target.
     */
    private void updateSuiteReportState(boolean mmsInstall) {
        Storage storage = (Storage) new StorageManagerDelegate(appContext).getStorage("ba.cloud.report");
        boolean enable = storage.getBoolean("enabled", false);
        DebugLog.debug("MBAComponent", "----badebug----mmsInstall----installed=" + mmsInstall);
        Storage configStore = (Storage) new StorageManagerDelegate(appContext)
                .getStorage("ba.cfg");
        boolean reportEnabled = configStore.getBoolean(
                "enable_ba_cloud_report", true);
        if (mmsInstall) {
            // if suite is installed
            // mms need to stop data report
            if (enable == true) {
                DebugLog.debug("MBAComponent", "----badebug----mmsInstall----stop data report");
                storage.edit().putBoolean("enabled", false)
                        .commit();
            }
            if (reportEnabled == true) {
                DebugLog.debug("MBAComponent", "----badebug----mmsInstall----stop data collection");
                configStore.edit()
                        .putBoolean("enable_ba_cloud_report", false)
                        .commit();
            }
        } else {
            // if suite is un-installed
            // start data report
            if (enable == false) {
                DebugLog.debug("MBAComponent", "----badebug----mmsInstall----start data report");
                storage.edit().putBoolean("enabled", true)
                        .commit();
            }
            if (reportEnabled == false) {
                DebugLog.debug("MBAComponent", "----badebug----mmsInstall----start data collection");
                configStore.edit()
                        .putBoolean("enable_ba_cloud_report", true)
                        .commit();
            }
        }
    }

    @Override
    protected void enableBA() {
        DebugLog.debug("MBAComponent", "enableBA()");
        if (DebugLog.isLoggable("thread_detect", Log.DEBUG)) {
            DebugLog.debug("thread_detect", "MBAComponent enableBA thread name="
                    + Thread.currentThread().getName());
        }

        // Base enable runs first, so the lock, monitor and cloud client are active before the
        // listeners are added.
        super.enableBA();

        advisorListener = new RemainTimePresenter(appContext);
        StateNotifier.getInstance(appContext).addListener(advisorListener);
        OptimizationManager.getInstance(appContext).getModeManager()
                .addChangeListener(advisorListener);
        OptimizationManager.getInstance(appContext).getModeManager()
                .addStateListener(advisorListener);
        FeedbackUploader.getInstance(appContext).register();

        // Only an installed suite of high enough version changes the flags here. When the suite is
        // absent at enable, the flags are left as they are, unlike the removal broadcast, which
        // sets them true.
        boolean isSuiteInstalled = isSuiteInstalled("com.quavevex.suite");
        if (isSuiteInstalled) {
            updateSuiteReportState(isSuiteInstalled);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" URI, so the filter needs this data scheme to match
        // them.
        filter.addDataScheme("package");
        appContext.registerReceiver(packageReceiver, filter);

        // for battery usage
        BatteryNotifier.getInstance(appContext).start();
        BatteryNotifier.getInstance(appContext).requestUpdate(appContext);

        // init White list defaults
        WhiteListManager.getInstance(appContext).initDefaults();

        // run GMS check in background
        if (GMSUtils.isCnMonitored(appContext)) {
            BackgroundExecutors.runInBackground(new GMSCheckTask(appContext));
        }
        
        // Start retention notification service
        RetentionNotificationManager.getInstance(appContext).start();

        // The notification assistant's defaults and alarms (its listener runs once the user grants
        // notification access)
        AppInitializer.getInstance(appContext);
        
        // send instrumentation data
        sendInstrumentation();
        
        // start residual file service
        ResidualFileManager.getInstance(appContext).initialize();
        Synchronizer.getInstance().schedule(appContext);
    }

    /**
     * Returns true only when the package exists with versionCode of at least 4400000; 4399999
     * gives false. Any exception, including a missing package, also gives false.
     */
    private boolean isSuiteInstalled(String pkg) {
        boolean installed = false;
        PackageManager pm = appContext.getPackageManager();
        try {
            int versionCode = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).versionCode;
            if (versionCode < 4400000) {
                return false;
            }
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        } catch (Exception ex) {
            installed = false;
        }
        return installed;
    }

    private void sendInstrumentation() {
        //Send Instrumentation
        InstrumentationManager instrumentationMgr = InstrumentationManager.getInstance(appContext);
        // Sending is skipped when no manager instance is returned.
        if (instrumentationMgr != null) {
            instrumentationMgr.sendIfReady();
            instrumentationMgr.sendHeartbeat();
        }
    }

    /**
     * Replaces the base NoOpMonitor with a ConfigWatcher for both initialize and any later
     * enableBA that rebuilds the monitor.
     */
    @Override
    protected void createFeature() {
        feature = new ConfigWatcher(appContext);
    }

}
