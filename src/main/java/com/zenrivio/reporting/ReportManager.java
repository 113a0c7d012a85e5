/*
 * Single process-wide entry point for analytics: init stores the application context once, fetches
 * the reporting delegate from FrameworkManager, registers the "GA" and "AF" reporters with keys
 * from ConfigManager, reads the opt-out flag and sends a session report. Every track method
 * returns without reporting while the user is opted out or before init has set up the reporter, so
 * calls made before init are dropped.
 */
package com.zenrivio.reporting;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.report.ActivityReport;
import com.zenrivio.report.CampaignReport;
import com.zenrivio.report.EventReport;
import com.zenrivio.report.FragmentReport;
import com.zenrivio.report.Report;
import com.zenrivio.wsstorage.ConfigManager;

public class ReportManager {

    public static final String TAG = ReportManager.class.getSimpleName();

    private static ReportManager instance = null;

    private Context context = null;
    private boolean optedOut = false;
    private com.zenrivio.core.ReportManager reporter = null;

    private ReportManager() { }

    /**
     * Lazy singleton; getInstance alone sets nothing up, and init must be called with a context
     * before anything is reported.
     */
    public static ReportManager getInstance() {
        if(instance == null) {
            instance = new ReportManager();
        }

        return instance;
    }

    private void initReporter() {
        // Get the report manager switching component
        FrameworkManager fm = FrameworkManager.getInstance(context);
        // The delegate is found under the key "mfe.reporting" and cast to the core reporter type,
        // and every report here goes through it.
        reporter = (com.zenrivio.core.ReportManager) fm.findDelegate("mfe.reporting");

        ConfigManager cm = ConfigManager.getInstance(context);

        // Add Google Analytics as default
        reporter.reportEvent("GA",
                cm.getAnalyticsKey(), cm.getDispatchInterval());

        // Add AppsFlyer reporter
        reporter.reportEvent("AF",
                cm.getStringConfig(ConfigManager.Configuration.APPS_FLYER_DEV_KEY), -1);

        // By default we will keep the reporting enabled. But if
        // user has opted out the analytics, disable the reporting
        optedOut = cm.shouldForceDisableGoogleAnalytics();

        // Sent last so the opt-out flag read above already applies; an opted-out user gets no
        // session report.
        trackSession();
    }

    public void init(Context ctx) {
        if(ctx == null) {
            DebugLog.error(TAG, "Context cannot be null");
        }

        // Only the first call initialises; later calls are ignored, so keys and the opt-out flag
        // are read once.
        if(context == null) {
            context = ctx.getApplicationContext();
            initReporter();
        }
    }

    public void trackActivity(Activity activity) {
        if(optedOut || (reporter == null)) {
            return;
        }

        Report report = ActivityReport.create(activity);
        reporter.report(report);
    }

    public void endActivity(Activity activity) {
        if(optedOut || (reporter == null)) {
            return;
        }
    }

    public void trackFragment(Activity activity, Fragment fragment) {
        if(optedOut || (reporter == null)) {
            return;
        }

        Report report = FragmentReport.create(activity, fragment);
        reporter.report(report);
    }

    public void trackEvent(String category, String action, String label, long value) {
        if(optedOut || (reporter == null)) {
            return;
        }

        Report report = EventReport.create(category, action, label, value);
        reporter.report(report);
    }

    public void trackSession() {
        if(optedOut || (reporter == null)) {
            return;
        }

        Report report = CampaignReport.create(context);
        reporter.report(report);
    }

}
