/*
 * Starts attribution tracking and an optional Facebook install event as one step of a task
 * fragment. execute hands the work to a background executor and calls finish at once, so the task
 * is done before the reports run or complete.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.zenrivio.app.BaseApplication;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.ConfigManager;

public class ReportInitializerTask extends TaskFragment {
    /**
     * Attribution and install reporting run off the main thread. finish is called right away,
     * without waiting for them.
     */
    @Override
    public void execute() {
        BackgroundExecutors.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect", "ReportInitializerTask name=" + Thread.currentThread().getName()+";id="+Thread.currentThread().getId());
                }

                // getActivity is read on the background thread when the work runs; if the fragment
                // is detached by then, neither report is sent.
                Activity activity = getActivity();
                if (activity != null) {
                    AppsFlyerLib.sendTracking(activity.getApplicationContext());
                    sendFacebookInstallEvent(activity.getApplicationContext());
                }
            }
        });

        finish();
    }

    private void sendFacebookInstallEvent(Context applicationContext) {
        ConfigManager configManager = ConfigManager.getInstance(applicationContext);
        // Sending needs both the LOG_INSTALL_EVENT_TO_FB flag and a non-empty app id from
        // ConfigManager; if either is missing, nothing is sent.
        boolean isSend = configManager.getBooleanConfig(ConfigManager.Configuration.LOG_INSTALL_EVENT_TO_FB);
        if (isSend) {
            DebugLog.debug("ReportInitializerTask", "Posted to FB");
            String fbAppID = configManager.getStringConfig(ConfigManager.Configuration.APP_ID_ON_FB);
            if (fbAppID != null && !fbAppID.isEmpty()) {
                // The SDK is initialized with the application instance before activateApp is
                // called with the configured app id.
                FacebookSdk.sdkInitialize(BaseApplication.getInstance());
                DebugLog.debug("ReportInitializerTask", "Posted to FB" + fbAppID);
                AppEventsLogger.activateApp(applicationContext, fbAppID);
            }
        }
    }
}
