/*
 * Sends analytics events, screen views and campaign URLs to the analytics library, but only while
 * the recorded boolean "is_new_ga" is true. The track and trackScreen methods copy fields from an
 * AnalyticsEvent into a tracker. Enum-keyed dimensions and metrics are renamed through
 * toAnalyticsKey, while custom parameters are added under their own names. Each tracker then gets
 * the uninstall UUID as its user identifier, reports its payload size to DiagnosticReporter, and
 * is sent by finish. keyForName turns short toggle names into Keys.
 */
package com.zenrivio.batteryoptimizer.ga;

import android.content.Context;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.api.trackers.AnalyticsTracker;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.DiagnosticReporter;
import com.zenrivio.uninstall.UnInstallUuid;

import java.util.Map;

public class GATracker {

    /**
     * Each constant is turned into a fixed parameter name by toAnalyticsKey. keyForName reaches
     * only six of them.
     */
    public enum Keys {
        screen_brightness,
        wifi,
        mobile_data,
        bluetooth,
        auto_sync,
        vibrate,
        timeout,
        memory_notification,

        frist_app_name,
        second_app_name,
        thrid_app_name,
        notification_type,
        notification_status,

        auto_extend,
        extended_minutes,
        remaining_minutes,
        remaining_percent,

        memory_cleanup_time,
        gallery_thumbnails,
        obsolete_apk_files,
        big_files,

        packagenotfound,
        pathnotfound,
        cleanupsize
    }

    public static void trackCampaign(Context context, String url) {
        if (ActionRecorder.getBoolean(context, "is_new_ga")) {
            Track.campaignUrl(url).finish();
        }
    }

    public static void track(Context context, AnalyticsEvent analyticsEvent) {
        // With the flag off the event is dropped entirely, not queued.
        if (!ActionRecorder.getBoolean(context, "is_new_ga")) {
            return;
        }

        AnalyticsTracker tracker = Track.event(analyticsEvent.getEvent())
                .category(analyticsEvent.getCategory())
                .action(analyticsEvent.getAction())
                .label(analyticsEvent.getLabel())
                .feature(analyticsEvent.getFeature())
                .screen(analyticsEvent.getScreen())
                .trigger(analyticsEvent.getTrigger())
                .interactive(analyticsEvent.isInteractive());

        int value = analyticsEvent.getValue();
        // -1 is the only value treated as absent. A value of 0 is still sent as "0".
        if (value != -1) {
            tracker.add(com.elmetor.analytics.api.Keys.Event.VALUE.value, String.valueOf(value));
        }

        if (analyticsEvent.isUserInitiated()) {
            tracker.userInitiated();
        }

        // Only true is passed, so a false desired flag leaves the tracker as it was.
        if (analyticsEvent.isDesired()) {
            tracker.desired(analyticsEvent.isDesired());
        }

        Map<Keys, String> dimensions = analyticsEvent.getDimensions();
        if (null != dimensions) {
            for (Keys key : dimensions.keySet()) {
                // Dimensions and metrics go through the same renaming. The tracker is reassigned
                // to whatever add returns so that the chain is kept.
                tracker = tracker.add(toAnalyticsKey(key), dimensions.get(key));
            }
        }

        Map<Keys, String> metrics = analyticsEvent.getMetrics();
        if (null != metrics) {
            for (Keys key : metrics.keySet()) {
                tracker = tracker.add(toAnalyticsKey(key), metrics.get(key));
            }
        }

        Map<String, String> customParams = analyticsEvent.getCustomParams();
        if (null != customParams) {
            for (String key : customParams.keySet()) {
                tracker = tracker.add(key, customParams.get(key));
            }
        }

        if (DebugLog.isLoggable("ga_uuid", 0)) {
            DebugLog.debug("ga_uuid", UnInstallUuid.getUuid(context));
        }
        // Set after all parameters, just before the size report and finish.
        tracker = tracker.userIdentifier(UnInstallUuid.getUuid(context));

        // The reported size is taken after every parameter has been added. Any exception from the
        // reporter is swallowed, so a diagnostics failure never stops the event from being sent.
        try {
            DiagnosticReporter agent = DiagnosticReporter.getInstance(context);
            agent.requestNetworkDump(tracker.getData().size());
            agent.requestNetworkDumpByType(1, tracker.getData().size());
        } catch (Exception ignore) {

        }

        // Must come last: anything added after finish is not part of the sent event.
        tracker.finish();
    }

    /**
     * Tracks a screen by its name and the trigger that opened it.
     */
    public static void trackScreen(Context context, String screen, String trigger) {
        // Builds an event holding only the screen and trigger. Feature and the flags keep whatever
        // AnalyticsEvent gives by default.
        AnalyticsEvent event = new AnalyticsEvent();
        event.setScreen(screen);
        event.setTrigger(trigger);
        trackScreen(context, event);
    }

    public static void trackScreen(Context context, AnalyticsEvent analyticsEvent) {
        // This logging runs before the flag check, so it logs even when tracking is disabled.
        if (DebugLog.isLoggable("trackerscreen", 0)) {
            DebugLog.debug("trackerscreen", "unique id = " + analyticsEvent.getScreen() +
                    ";feature =" + analyticsEvent.getFeature()
                    + ";trigger =" + analyticsEvent.getTrigger() +
                    ";desired =" + analyticsEvent.isDesired());
        }
        if (!ActionRecorder.getBoolean(context, "is_new_ga")) {
            return;
        }

        // Screen views take no category, action, label, value or dimensions. Only metrics and
        // custom parameters are copied below.
        AnalyticsTracker tracker = Track.screen(analyticsEvent.getScreen())
                .feature(analyticsEvent.getFeature())
                .trigger(analyticsEvent.getTrigger());

        if (analyticsEvent.isDesired()) {
            tracker.desired(analyticsEvent.isDesired());
        }

        if (analyticsEvent.isUserInitiated()) {
            tracker.userInitiated();
        }

        Map<Keys, String> metrics = analyticsEvent.getMetrics();
        if (null != metrics) {
            for (Keys key : metrics.keySet()) {
                tracker = tracker.add(toAnalyticsKey(key), metrics.get(key));
            }
        }

        Map<String, String> customParams = analyticsEvent.getCustomParams();
        if (null != customParams) {
            for (String key : customParams.keySet()) {
                tracker = tracker.add(key, customParams.get(key));
            }
        }

        tracker = tracker.userIdentifier(UnInstallUuid.getUuid(context));

        try {
            DiagnosticReporter agent = DiagnosticReporter.getInstance(context);
            agent.requestNetworkDump(tracker.getData().size());
            agent.requestNetworkDumpByType(1, tracker.getData().size());
        } catch (Exception ignore) {

        }

        tracker.finish();
    }

    /**
     * Matching is exact and case-sensitive. For example, "bt" gives bluetooth, while "BT" or any
     * unlisted name gives null. A null name throws NullPointerException at the first equals call.
     */
    public static Keys keyForName(String name) {
        Keys key = null;
        if (name.equals("bt")) {
            key = Keys.bluetooth;
        } else if (name.equals("data")) {
            key = Keys.mobile_data;
        } else if (name.equals("sync")) {
            key = Keys.auto_sync;
        } else if (name.equals("wifi")) {
            key = Keys.wifi;
        } else if (name.equals("vibrate")) {
            key = Keys.vibrate;
        } else if (name.equals("timeout")) {
            key = Keys.timeout;
        }

        return key;
    }

    /**
     * Every current constant has a case, so default is never reached. A constant added to Keys
     * without a case here would map to null. A null key throws NullPointerException at the switch.
     */
    private static String toAnalyticsKey(Keys key) {
        String ret = null;
        switch (key) {
            case screen_brightness:
                ret = "cd16";
                break;

            case wifi:
                ret = "cd12";
                break;

            case mobile_data:
                ret = "cd14";
                break;

            case bluetooth:
                ret = "cd13";
                break;

            case auto_sync:
                ret = "cd15";
                break;

            case vibrate:
                ret = "cd17";
                break;

            case timeout:
                ret = "cd18";
                break;

            case memory_notification:
                ret = "cd19";
                break;

            case auto_extend:
                ret = "cd11";
                break;

            case frist_app_name:
                ret = "cd21";
                break;

            case second_app_name:
                ret = "cd22";
                break;

            case thrid_app_name:
                ret = "cd23";
                break;

            case notification_type:
                ret = "cd24";
                break;

            case notification_status:
                ret = "cd25";
                break;

            case extended_minutes:
                ret = "cm1";
                break;

            case remaining_minutes:
                ret = "cm2";
                break;

            case remaining_percent:
                ret = "cm3";
                break;

            case memory_cleanup_time:
                ret = "cm4";
                break;

            case gallery_thumbnails:
                ret = "cm5";
                break;

            case obsolete_apk_files:
                ret = "cm6";
                break;

            case big_files:
                ret = "cm7";
                break;
            // These three names carry a leading "&", unlike the others, and are passed to
            // tracker.add unchanged.
            case packagenotfound:
                ret = "&cd33";
                break;
            case pathnotfound:
                ret = "&cd35";
                break;
            case cleanupsize:
                ret = "&cd34";
                break;
            default:
                break;
        }

        return ret;
    }
}
