/*
 * Sets up the process at start. attachBaseContext installs MultiDex first, because the platform
 * calls it before onCreate. onCreate installs a process-killing crash handler, runs the base class
 * setup, then sets up crash reporting, file logging, Leanplum, image storage names, analytics from
 * a bundled asset, attribution and OpenCV. Last, it starts the remote configuration, and its ready
 * callback initializes ads. createFrameworkConfig hands the base class a ServiceFactory built on
 * this application.
 */
package com.zenrivio.batteryadvisor.application;

import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.annotations.Parser;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.zenrivio.admediation.AdManager;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.ConfigCallback;
import com.zenrivio.app.BaseApplication;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.image.ImageManager;
import com.zenrivio.cleaner.image.PhotoCleanManager;
import com.zenrivio.debug.DebugFileLogger;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.feature.NotificationVariables;
import com.zenrivio.framework.FrameworkProvider;
import com.zenrivio.wsstorage.ConfigManager;

import io.fabric.sdk.android.Fabric;

import java.io.InputStreamReader;

import org.opencv.android.OpenCVLoader;

public class BatteryAdvisorApplication extends BaseApplication {

    @Override
    public void onCreate() {
        // Installed first so crashes during the rest of startup are also handled. The stack trace
        // is printed only when debug logging is enabled, but the process is killed in every case.
        // The previous default handler is replaced, not called.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (DebugLog.isLoggable("BatteryAdvisorApplication", Log.DEBUG)) {
                    System.err.println("App has crashed");
                    ex.printStackTrace();
                    DebugLog.debugThrowable("BatteryAdvisorApplication", "App has crashed,exception msg is:", ex);
                }
                Process.killProcess(Process.myPid());
            }
        });
        try {
            // Loading AsyncTask here runs its static initializer on the thread that calls
            // onCreate. A missing class is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException ignored) {
        }

        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // From this point DebugLog output goes through the file logger. The crash handler's
        // logging uses whatever logger is set at the time of the crash.
        DebugLog.setLogger(new DebugFileLogger(this));
        DebugLog.debug("BatteryAdvisorApplication", "onCreate 2");

        // initialize Leanplum
        initLeanplum();
        ImageManager.getInstance(getApplicationContext()).setStorageName("sc.cfg");
        PhotoCleanManager.getInstance().setAccountId("sc.cfg");
        // Written as true on every start, not only the first.
        ActionRecorder.putBoolean(getApplicationContext(), "is_new_ga", true);

        // initialize the analytics
        try {
            // If the asset is missing or the configuration fails, the exception is printed and
            // startup continues without analytics.
            Track.initialize(this,
                    new JsonConfigurationManager(new InputStreamReader(getAssets().open("analytics_configuration.json"))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // AppsFlyer initialization
        boolean isDebug = DebugLog.isLoggable("BatteryAdvisorApplication", Log.INFO);
        com.appsflyer.b.a().a(!isDebug);
        AppsFlyerLib.b(false);

        // Initialize OpenCV
        OpenCVLoader.initDebug();

        ConfigurationHolder.setAppContext(this);
        ConfigurationHolder.setConfigJson("mme_firebase_configuration.json");
        // The listener is attached after the fetch starts; ads are initialised only once the
        // configuration is ready.
        ConfigurationHolder.init();
        ConfigurationHolder.addCallback(new ConfigCallback() {
            @Override
            public void onConfigReady() {
                // The EULA is marked accepted and the ad manager flagged initialized before
                // initialize is called.
                AdManager.setInitialized(true);
                AdManager.setEulaAccepted(true);
                //Advertisement initialization
                AdManager.initialize(BatteryAdvisorApplication.this);
            }
        });
    }

    /**
     * The order matters: context, variable parsing and lifecycle callbacks come first, then the
     * app id and key for the environment ConfigManager reports, then push and the two handlers.
     * start comes last so the handlers are in place before it runs.
     */
    private void initLeanplum() {
        DebugLog.debug("Leanplum", "onCreate");

        Leanplum.setApplicationContext(this);
        Parser.parseVariablesForClasses(NotificationVariables.class);
        LeanplumActivityHelper.enableLifecycleCallbacks(this);
        DebugLog.debug("Leanplum", "getLeanplumDevEvn = "
                + ConfigManager.getInstance(this).isLeanplumDevEnv());
        if (ConfigManager.getInstance(this).isLeanplumDevEnv()) {
            Leanplum.setAppIdForDevelopmentMode(ConfigManager.getInstance(this).getLeanplumAppId(),
                    ConfigManager.getInstance(this).getLeanplumDevKey());
        } else {
            Leanplum.setAppIdForProductionMode(ConfigManager.getInstance(this).getLeanplumAppId(),
                    ConfigManager.getInstance(this).getLeanplumProdKey());
        }
        LeanplumPushService.enableFirebase();

        Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
            @Override
            public void variablesChanged() {
                // Each variables change persists the notification variables through the
                // application context.
                NotificationVariables.saveVariables(BatteryAdvisorApplication.this);
            }
        });
        // customize notifications
        LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {
            @Override
            public void customize(NotificationCompat.Builder builder, Bundle extras) {
                //add a small icon
                builder.setSmallIcon(R.drawable.ic_logo);
            }
        });
        Leanplum.start(this);
    }

    @Override
    protected FrameworkProvider createFrameworkConfig() {
        // Builds a new ServiceFactory bound to this application on each call.
        return new ServiceFactory(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super.attachBaseContext because it needs the base context. Because it runs
        // before onCreate, classes in secondary dex files can be loaded there.
        MultiDex.install(this);
    }
}
