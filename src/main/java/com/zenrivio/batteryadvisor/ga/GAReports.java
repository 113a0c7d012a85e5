/*
 * Turns app events into telemetry by filling AnalyticsEvent objects with strings read from
 * resources and passing them to GATracker, using track for user actions and trackScreen for screen
 * views. Hog-app reports are chosen by an integer type: types 1, 2 and 4 send one event per entry
 * of a map keyed by package name, adding the app label, package name and version when PackageUtils
 * finds the package, while type 3 sends one summary event. Screen reports map each KeysScreen to a
 * fixed screen, feature and trigger, and reportScreen and reportScreenWithState only choose the
 * alert state and trigger passed to reportScreenDetails. Every method is static and builds fresh
 * events, so calls share no state.
 */
package com.zenrivio.batteryadvisor.ga;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zenrivio.batteryadvisor.utils.PackageUtils;
import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields besides TAG; every report resolves its strings from the given Context's
 * resources at the time of the call.
 */
public class GAReports {
    /**
     * Tag checked with DebugLog.isLoggable before the debug lines of the hog-app and screen
     * reports are built.
     */
    private static final String TAG = "GAReports";
    /**
     * The screens whose loading can be reported to telemetry
     */
    public enum KeysScreen {
        /**
         * KeysScreen for the EULA screen, opened from the splash screen
         */
        eula,

        /**
         * KeysScreen for Memory Menu Item on Tour Screen
         */
        tour_memory,

        /**
         * KeysScreen for Battery Menu Item on Tour Screen
         */
        tour_battery,

        /**
         * KeysScreen for Internal Storage Menu Item on Tour Screen
         */
        tour_storage,

        /**
         * KeysScreen for Data Usage Menu Item on Tour Screen
         */
        tour_data,

        /**
         * KeysScreen for Quick Boost Menu Item on Tour Screen
         */
        tour_quickBoost,

        /**
         * Maps the given KeysScreen to the 'Whats New' screen
         */
        whats_new,

        /**
         * Maps the given KeysScreen to the main application screen
         */
        application_mainScreen,

        /**
         * Maps the given KeysScreen to the 'Memory Main' screen
         */
        memory_mainScreen,

        /**
         * Maps the given KeysScreen to the 'Memory Healthy' screen
         */
        memory_healthy,

        /**
         * Maps the given KeysScreen to the 'Hog Apps' screen
         */
        battery_hogApps,

        /**
         * Maps the given KeysScreen to the 'Tour_memory' screen, opened from the menu
         */
        tour_memory_menu,

        /**
         * Maps the given KeysScreen to the 'Memory from Notification' screen
         */
        memory_mainScreen_from_notification,

        /**
         * Maps the given KeysScreen to the 'Memory Healthy from Notification' screen
         */
        memory_healthy_from_notification,
    }

    /**
     * Reports a hog-app event with no selection map. Of the four types only type 3 never reads the
     * map, so this entry point fits type 3; types 1, 2 and 4 iterate the map's entries.
     */
    public static void reportHogApps(Context ctx, int type, String actor) {
        reportHogAppsSelection(ctx, type, null, actor);
    }

    /**
     * Sends battery hog-app telemetry picked by type: 1 for apps stopped from the hog drawer, 2
     * for apps stopped from the hog apps screen, 3 for the stop of the selected apps as one event,
     * 4 for selection changes. selapps maps package names to their checked state, and only type 4
     * reads the values. An empty map sends nothing for types 1, 2 and 4, and a type outside 1 to 4
     * sends nothing at all, leaving only the debug line.
     */
    public static void reportHogAppsSelection(
            Context ctx, final int type, Map<String, Boolean> selapps, String actor) {
        // The isLoggable check keeps the message string from being built when this debug level is
        // off.
        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, "sendReportHogApps" + " type=" + type + ";actor=" + actor);
        }
        // Assigned anew in each case or loop pass, so no event object is shared between two track
        // calls.
        AnalyticsEvent analyticsEvent;
        switch (type) {
            // Apps stopped from the hog drawer
            case 1:
                // One event per selected app: a map with two package names gives two track calls,
                // in the map's iteration order, identical except for the app parameters.
                for (Map.Entry app : selapps.entrySet()) {
                    analyticsEvent = new AnalyticsEvent();
                    // Feature, category, flags, event id, screen and action are the same for every
                    // entry; only the custom params vary from app to app.
                    analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_performance));
                    analyticsEvent.setCategory(ctx.getResources().getString(R.string.ga_category_battery));
                    analyticsEvent.setInteractive(true);
                    analyticsEvent.setUserInitiated(true);
                    analyticsEvent.setEvent(ctx.getResources().getString(R.string.ga_unique_id_battery_stop_app));
                    analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_battery_hog_drawer));
                    analyticsEvent.setAction(ctx.getResources().getString(R.string.ga_action_applcation_stopped));
                    analyticsEvent.setDesired(true);

                    // A fresh map per app, so the parameters of one app never carry over into the
                    // next event.
                    Map<String, String> map = new HashMap<String, String>();
                    // The key is cast to String because the raw Map.Entry drops the generic type.
                    // When no package info is returned, the app name, package and version keys are
                    // all left out and only the actor goes into the params.
                    PackageInfo packageInfo = PackageUtils.getPackageInfo(ctx, (String)app.getKey());
                    if(packageInfo != null) {
                        // loadLabel returns a CharSequence from the PackageManager, and
                        // String.valueOf converts it for the String-valued map.
                        map.put(ctx.getResources().getString(R.string.ga_memory_selection_change_appname),
                                String.valueOf(packageInfo.applicationInfo.loadLabel(ctx.getPackageManager())));
                        map.put(ctx.getResources().getString(R.string.ga_memory_selection_change_apkname),
                                (String)app.getKey());
                        map.put(ctx.getResources().getString(R.string.ga_memory_selection_change_apkversion),
                                packageInfo.versionName);
                    }
                    // Put outside the null check, so the actor is reported even when the package
                    // is not found.
                    map.put(ctx.getResources().getString(R.string.ga_key_actor), actor);
                    analyticsEvent.setCustomParams(map);
                    //Report analytics
                    GATracker.track(ctx, analyticsEvent);
                }
                break;
            // Apps stopped from the hog apps screen
            case 2:
                // Same per-app event as type 1; only the screen differs, naming the hog apps
                // screen instead of the hog drawer.
                for (Map.Entry app : selapps.entrySet()) {
                    analyticsEvent = new AnalyticsEvent();
                    analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_performance));
                    analyticsEvent.setCategory(ctx.getResources().getString(R.string.ga_category_battery));
                    analyticsEvent.setInteractive(true);
                    analyticsEvent.setUserInitiated(true);
                    analyticsEvent.setEvent(ctx.getResources().getString(R.string.ga_unique_id_battery_stop_app));
                    analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_battery_hog_apps_new));
                    analyticsEvent.setAction(ctx.getResources().getString(R.string.ga_action_applcation_stopped));
                    analyticsEvent.setDesired(true);

                    Map<String, String> map = new HashMap<String, String>();
                    PackageInfo packageInfo = PackageUtils.getPackageInfo(ctx, (String)app.getKey());
                    if(packageInfo != null) {
                        map.put(ctx.getResources().getString(R.string.ga_memory_selection_change_appname),
                                String.valueOf(packageInfo.applicationInfo.loadLabel(ctx.getPackageManager())));
                        map.put(ctx.getResources().getString(R.string.ga_memory_selection_change_apkname),
                                (String)app.getKey());
                        map.put(ctx.getResources().getString(R.string.ga_memory_selection_change_apkversion),
                                packageInfo.versionName);
                    }
                    map.put(ctx.getResources().getString(R.string.ga_key_actor), actor);
                    analyticsEvent.setCustomParams(map);
                    //Report analytics
                    GATracker.track(ctx, analyticsEvent);
                }
                break;
            // Selected apps stopped
            case 3:
                // A single event for the whole stop action, with its own event id and action
                // distinct from types 1 and 2. It carries only the actor, and selapps is never
                // read, which is why reportHogApps can pass null.
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_performance));
                analyticsEvent.setCategory(ctx.getResources().getString(R.string.ga_category_battery));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                analyticsEvent.setEvent(ctx.getResources().getString(R.string.ga_unique_id_battery_stop_selected_apps));
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_battery_hog_apps_new));
                analyticsEvent.setAction(ctx.getResources().getString(R.string.ga_action_selected_applications_stopped));
                Map<String, String> custommap = new HashMap<String, String>();
                custommap.put(ctx.getResources().getString(R.string.ga_key_actor), actor);
                analyticsEvent.setCustomParams(custommap);
                analyticsEvent.setDesired(true);
                //Report analytics
                GATracker.track(ctx, analyticsEvent);
                break;
            // App selection changed
            case 4:
                // One selection-changed event per entry, sent for checked and unchecked apps
                // alike.
                for (Map.Entry app : selapps.entrySet()) {
                    analyticsEvent = new AnalyticsEvent();
                    analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_performance));
                    analyticsEvent.setCategory(ctx.getResources().getString(R.string.ga_category_battery));
                    analyticsEvent.setInteractive(true);
                    analyticsEvent.setUserInitiated(true);
                    analyticsEvent.setEvent(ctx.getResources()
                            .getString(R.string.ga_unique_id_battery_hog_apps_applcation_selection_changed));
                    analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_battery_hog_apps_new));
                    analyticsEvent.setAction(ctx.getResources().getString(R.string.ga_action_application_selection_changed));
                    // The entry's Boolean picks the label: true gives the checked label and false
                    // the unchecked one, so a map of {pkgA=true, pkgB=false} yields one event of
                    // each.
                    if((Boolean)app.getValue()) {
                        analyticsEvent.setLabel(ctx.getResources().getString(R.string.ga_application_stage_change_checked));
                    } else {
                        analyticsEvent.setLabel(ctx.getResources().getString(R.string.ga_application_stage_change_unchecked));
                    }
                    Map<String, String> map = new HashMap<String, String>();
                    PackageInfo packageInfo = PackageUtils.getPackageInfo(ctx, (String)app.getKey());
                    if(packageInfo != null) {
                        map.put(ctx.getResources().getString(R.string.ga_memory_selection_change_appname),
                                String.valueOf(packageInfo.applicationInfo.loadLabel(ctx.getPackageManager())));
                        map.put(ctx.getResources().getString(R.string.ga_memory_selection_change_apkname),
                                (String)app.getKey());
                        map.put(ctx.getResources().getString(R.string.ga_memory_selection_change_apkversion),
                                packageInfo.versionName);
                    }
                    // Unlike types 1 to 3, no actor parameter is added here, and setDesired is not
                    // called.
                    analyticsEvent.setCustomParams(map);
                    //Report analytics
                    GATracker.track(ctx, analyticsEvent);
                }
                break;
        }
    }

    /**
     * Reports the telemetric event for a specified screen with the given alert state.
     *
     * @param type        The mapped KeysScreen of the current screen
     * @param alertstate  The Alert state to be reported; for the main application screen, its
     *                    trigger
     */
    public static void reportScreenWithState(Context ctx,
                                             final KeysScreen type, final String alertstate) {
        // The caller's string is the alert state of the memory main screens and the trigger of
        // the main application screen, so it is passed on as both.
        reportScreenDetails(ctx, type, alertstate, alertstate);
    }

    /**
     * Reports the telemetric event for a specified screen with the green alert state.
     *
     * @param type The mapped KeysScreen of the current screen
     */
    public static void reportScreen(Context ctx, final KeysScreen type) {
        // Fills the alert state with the green resource string and the description with an empty
        // string. Only the two memory main-screen cases read the alert state, and only
        // application_mainScreen reads the description.
        reportScreenDetails(ctx, type, ctx.getResources().getString(R.string.ga_alert_state_green), "");
    }

    /**
     * Reports the telemetric event for a specified screen.
     *
     * @param type        The mapped KeysScreen of the current screen
     * @param alertstate  The Alert state to be reported
     * @param description The trigger reported for the main application screen
     */
    public static void reportScreenDetails(Context ctx, final KeysScreen type,
                                           final String alertstate, String description) {
        // Logs the type and alert state only; the description is not part of the debug line.
        if (DebugLog.isLoggable(TAG, 0)) {
            DebugLog.debug(TAG, "report screen" + " type=" + type + ";" + "alertstate=" + alertstate);
        }
        AnalyticsEvent analyticsEvent;
        // Each case builds one screen event whose trigger names where the screen was reached from,
        // mostly a fixed resource string. Every KeysScreen constant has a case here; a constant
        // added without one would send nothing.
        switch (type) {
            // The EULA view is reported as triggered by the splash screen and uses the same screen
            // string as reportEulaAccepted.
            case eula:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_eula));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_onboarding));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_application_splash));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            // The tour cases form a chain in which each trigger is the screen before it: eula,
            // tour memory, tour battery, tour storage, tour data, tour quick boost. Adding or
            // reordering a tour page means updating the trigger of the page that follows it.
            case tour_memory:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_tour_memory));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_onboarding));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_eula));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            case tour_battery:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_tour_battery));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_onboarding));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_tour_memory));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            case tour_storage:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_tour_storage));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_onboarding));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_tour_battery));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            case tour_data:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_tour_data));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_onboarding));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_tour_storage));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            case tour_quickBoost:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_tour_quick_boost));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_onboarding));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_tour_data));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            // Shares the splash trigger with eula.
            case whats_new:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_whats_new));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_onboarding));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_application_splash));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            // The only case whose trigger comes from the caller. Through reportScreenWithState the
            // alert-state string becomes the trigger, and through reportScreen the trigger is the
            // empty description.
            case application_mainScreen:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_main));
                analyticsEvent.setTrigger(description);
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_application));
                analyticsEvent.setUserInitiated(true);
                analyticsEvent.setInteractive(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            case memory_mainScreen:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_memory_main_screen));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_memory));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_main));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                // The alert state goes in as a custom parameter. memory_healthy and its
                // notification twin send no custom params even when an alert state is given.
                Map<String, String> map = new HashMap<String, String>();
                map.put(ctx.getResources().getString(R.string.ga_alert_state), alertstate);
                analyticsEvent.setCustomParams(map);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            case memory_healthy:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_memory_healthy));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_memory));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_main));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            // Triggered by the battery main screen; setInteractive is not called here, unlike the
            // other cases.
            case battery_hogApps:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_battery_hog_apps_new));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_battery));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_battery_main_screen));
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            // Same screen string as tour_memory, so both are counted as one screen and told apart
            // by the menu trigger.
            case tour_memory_menu:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_tour_memory));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_onboarding));
                analyticsEvent.setTrigger(ctx.getResources().getString(R.string.ga_screen_menu));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            // Reports the same screen as memory_mainScreen with the alert state, but with the
            // sticky-notification trigger instead of the main screen.
            case memory_mainScreen_from_notification:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_memory_main_screen));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_memory));
                analyticsEvent.setTrigger(ctx.getResources()
                        .getString(R.string.ga_trigger_sticky_notification));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                Map<String, String> mapnoti = new HashMap<String, String>();
                mapnoti.put(ctx.getResources().getString(R.string.ga_alert_state), alertstate);
                analyticsEvent.setCustomParams(mapnoti);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
            // Notification twin of memory_healthy: same screen and feature, with the
            // sticky-notification trigger.
            case memory_healthy_from_notification:
                analyticsEvent = new AnalyticsEvent();
                analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_memory_healthy));
                analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_memory));
                analyticsEvent.setTrigger(ctx.getResources()
                        .getString(R.string.ga_trigger_sticky_notification));
                analyticsEvent.setInteractive(true);
                analyticsEvent.setUserInitiated(true);
                //Report screen
                GATracker.trackScreen(ctx, analyticsEvent);
                break;
        }
    }

    /**
     * Reports the telemetric event that the user accepted the EULA.
     *
     * @param ctx Context used to resolve the report strings
     */
    public static void reportEulaAccepted(Context ctx) {
        // Sent through track rather than trackScreen, so the acceptance counts as a user action on
        // the EULA screen rather than a screen view. It is the only report here in the application
        // category.
        AnalyticsEvent analyticsEvent;

        analyticsEvent = new AnalyticsEvent();
        analyticsEvent.setEvent(ctx.getResources().getString(R.string.ga_unique_id_eula_accepted));
        analyticsEvent.setFeature(ctx.getResources().getString(R.string.ga_feature_onboarding));
        analyticsEvent.setScreen(ctx.getResources().getString(R.string.ga_screen_eula));
        analyticsEvent.setCategory(ctx.getResources().getString(R.string.ga_category_application));
        analyticsEvent.setAction(ctx.getResources().getString(R.string.ga_action_eula_accept));
        analyticsEvent.setInteractive(true);
        analyticsEvent.setUserInitiated(true);
        analyticsEvent.setDesired(true);

        GATracker.track(ctx, analyticsEvent);
    }
}
