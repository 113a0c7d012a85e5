/*
 * Turns app activity into AnalyticsEvent objects and hands each one to GATracker. The covered
 * activity is permission prompts, storage cleanups, battery and data actions, notification
 * actions, settings changes, launches, ratings, shares, tour skips and screen views. Each public
 * method is static and self-contained: it builds a fresh AnalyticsEvent, uses an int code in a
 * switch to pick per-case fields, then applies the fields shared by its group. It finally calls
 * GATracker.track, or GATracker.trackScreen for screen views. All field text is read from string
 * resources through the passed Context, and no state is kept between calls, so the methods can be
 * called in any order.
 */
package com.zenrivio.batteryadvisor.ga;

import com.zenrivio.resources.ResourceIds;
import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.elmetor.analytics.api.Track;
import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The class holds no fields; each method builds one event and sends it within a single call.
 */
@SuppressWarnings("PMD")
public class AnalyticsEvents {

    /**
     * Sends one permission-flow event, with the event code picking event id and action and the
     * feature code picking only the label. Code 0 is marked not user-initiated, codes 1 and 2 are
     * user-initiated with desired true for the grant and false for the deny, and code 4 is the
     * only case that also sets a screen.
     */
    public static void sendPermissionEvent(final Context context, int event, int feature) {

        // Every text field is looked up with Resources.getString, which throws
        // Resources.NotFoundException when an id has no string, so a missing resource ends the
        // call before track is reached.
        AnalyticsEvent ga = new AnalyticsEvent();
        // There is no default branch: an event code outside 0, 1, 2 and 4 leaves event id, action
        // and this switch's flags unset, yet the event is still tracked with only the fields set
        // below.
        switch (event) {
            case 0:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_permission_requested));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_permission_requested));
                ga.setUserInitiated(false);
                break;
            case 1:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_permission_granted));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_permission_granted));
                ga.setUserInitiated(true);
                ga.setDesired(true);
                break;
            case 2:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_permission_denied));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_permission_denied));
                ga.setUserInitiated(true);
                ga.setDesired(false);
                break;
            // Code 4 is reported on the app usage info permission screen, the same screen that
            // sendScreenViewEvent reports for its screen code 18.
            case 4:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_app_usages_info_go));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_app_usages_info_go));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_permission_app_usage_info));
                ga.setUserInitiated(true);
                break;
        }
        // Set after the switch so that every event code, handled or not, carries the same general
        // feature and application category.
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_event_feature_general));
        ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_application));
        // Feature code 3, for example, labels the event with the storage permission string; a
        // feature code outside 0 to 4 sends the event with no label at all.
        switch (feature) {
            case 0:
                ga.setLabel(context.getResources().getString(ResourceIds.StringIds.ga_event_label_permission_feature_settings));
                break;
            case 1:
                ga.setLabel(context.getResources().getString(ResourceIds.StringIds.ga_event_label_permission_feature_phone));
                break;
            case 2:
                ga.setLabel(context.getResources().getString(ResourceIds.StringIds.ga_event_label_permission_feature_location));
                break;
            case 3:
                ga.setLabel(context.getResources().getString(ResourceIds.StringIds.ga_event_label_permission_feature_storage));
                break;
            case 4:
                ga.setLabel(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_label_permission_feature_app_usage_info));
                break;
        }

        // Interactive is fixed to true for every permission event, including code 0, whose
        // userInitiated is false.
        ga.setInteractive(true);

        // The built event is handed to track and is not read back or kept afterwards.
        GATracker.track(context, ga);
    }

    /**
     * Storage event codes run from 0 to 8, each setting its own event id, screen and action. The
     * value and the user-initiated and desired flags are set for every code, so each storage event
     * counts as a desired user action. A value above Integer.MAX_VALUE is sent as Integer.MAX_VALUE.
     */
    public static void sendStorageCleanEvent(final Context context, int event, String action, long value,
            Map<String, String> customParams) {

        // Each case sets three values together: the event id, the screen the action belongs to,
        // and the action string. Code 5 records photos recovered from the trash and code 8 a
        // delete from the trash, while the other codes record a kind of clean.
        AnalyticsEvent ga = new AnalyticsEvent();
        // As in the other senders there is no default branch, so an unknown code reaches GATracker
        // with the shared fields only.
        switch (event) {
            case 0:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_storage_clean_junk));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_junk));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_junk_cleaned));
                break;
            case 1:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_storage_clean_applications));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_applications));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_application_cleaned));
                break;
            case 2:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_storage_clean_files));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_files));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_files_cleaned));
                break;
            case 3:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_storage_clean_similar_photos));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_similar_photos));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_similar_photos_cleaned));
                break;
            case 4:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_storage_clean_blurry_photos));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_blurry_photos));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_blurry_photos_cleaned));
                break;
            case 5:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_storage_recover_photos));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_photo_trash));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_photos_recovered));
                break;
            // Code 6 pairs the app-photos clean event with the screen whose resource id carries
            // that app's name, the same screen used by screen code 30 in sendScreenViewEvent.
            case 6:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_storage_clean_app_photos));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_whatsapp_photos));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_app_photos_cleaned));
                break;
            case 7:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_storage_clean_app_cache));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_app_cache));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_app_cache_cleaned));
                break;
            case 8:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_storage_delete_from_trash));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_delete_from_trash));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_delete_from_trash));
                break;
        }

        // Feature and category are fixed after the switch, so every storage event reports the
        // performance feature and the storage category whatever its code.
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_event_feature_performance));
        ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_storage));
        // TextUtils.isEmpty is true for both null and "", so the label is set only when the caller
        // passes real text; otherwise the label stays unset rather than blank.
        if (!TextUtils.isEmpty(action)) {
            ga.setLabel(action);
        }
        // Only the upper side is clamped before the narrowing cast: 5000000000L becomes
        // 2147483647, while 1024L or -5L pass through unchanged.
        ga.setValue((int) Math.min(value, Integer.MAX_VALUE));
        ga.setInteractive(true);
        // These three flags are set after the switch, so they are identical for every storage
        // code.
        ga.setUserInitiated(true);
        ga.setDesired(true);
        // A null or empty map is skipped, so custom params are attached only when the caller
        // supplies at least one entry.
        if (customParams != null && customParams.size() > 0) {
            ga.setCustomParams(customParams);
        }

        GATracker.track(context, ga);
    }

    /**
     * Sends one battery event. Unlike most senders here, interactive and userInitiated are set
     * inside each case rather than after the switch. An event code outside 0 to 6 therefore leaves
     * those flags, along with event id, screen and action, at whatever AnalyticsEvent holds by
     * default. Feature, category and the optional label are applied for every code.
     */
    public static void sendBatteryEvent(final Context context, int event, String action) {
        AnalyticsEvent ga = new AnalyticsEvent();

        switch (event) {
            // Codes 0 and 3 set no desired value, so it stays at the event's default for them.
            case 0:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_battery_extend_battery_started));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_main_screen));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_battery_extend_started));
                ga.setInteractive(true);
                ga.setUserInitiated(true);
                break;
            // Code 1 is reported on the extend options screen, while code 0, the start of the same
            // flow, is reported on the main battery screen.
            case 1:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_battery_extend_executed));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_extend_options));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_battery_extened));
                ga.setInteractive(true);
                ga.setUserInitiated(true);
                ga.setDesired(true);
                break;
            // Code 2 is the only battery case marked neither interactive nor user-initiated, and
            // it sets no screen.
            case 2:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_battery_auto_extend_executed));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_battery_automatically_extended));
                ga.setInteractive(false);
                ga.setUserInitiated(false);
                break;
            case 3:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_battery_apps_drawer_view_all));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_hog_drawer));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_view_all_battery_hogs));
                ga.setInteractive(true);
                ga.setUserInitiated(true);
                break;
            // Codes 4 and 5 share the main battery screen and differ in desired: enabling the
            // sensor is sent with desired false, disabling it with desired true.
            case 4:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_battery_sensor_enabled));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_main_screen));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_enable_sensor));
                ga.setInteractive(true);
                ga.setUserInitiated(true);
                ga.setDesired(false);
                break;
            case 5:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_battery_sensor_disabled));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_main_screen));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_disable_sensor));
                ga.setInteractive(true);
                ga.setUserInitiated(true);
                ga.setDesired(true);
                break;
            // Code 6 is reported on the call floater screen and is marked desired, like the
            // executed extend of code 1.
            case 6:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_battery_call_notification_extend_battery));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_call_floater));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_extend_battery));
                ga.setInteractive(true);
                ga.setUserInitiated(true);
                ga.setDesired(true);
                break;
        }

        // Set after the switch, so an unknown battery code still carries the performance feature
        // and battery category.
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_event_feature_performance));
        ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_battery));
        // The label comes from action only when it is neither null nor "".
        if (!TextUtils.isEmpty(action)) {
            ga.setLabel(action);
        }

        GATracker.track(context, ga);
    }

    /**
     * Sends one data-usage event. Codes 4, 5 and 6 attach app name, version and package as custom
     * params, and codes 5 and 6 also add an actor param. Interactive and userInitiated are set
     * true for every code after the switch, while desired is set only by codes 0, 5 and 6.
     */
    public static void sendDataEvent(final Context context, int event, String action, String appName, String appVersion,
            String packageName) {
        AnalyticsEvent ga = new AnalyticsEvent();
        // One map is created per call but is filled and attached only by codes 4 to 6; for the
        // other codes it stays empty and is never passed on.
        Map<String, String> customParams = new HashMap<>();

        switch (event) {
            case 0:
                // Setting a limit (code 0) is marked desired, while changing it (code 1) leaves
                // desired unset, though both report the set-limit screen.
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_data_set_limit));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_set_limit));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_data_limit_set));
                ga.setDesired(true);
                break;
            case 1:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_data_change_limit));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_set_limit));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_data_limit_changed));
                break;
            case 2:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_data_view_window_changed));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_view_window_changed));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_main_screen));
                break;
            // Codes 2 and 3 send the same event id and action and differ only in screen, main data
            // screen versus app details, so the screen is what tells them apart.
            case 3:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_data_view_window_changed));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_view_window_changed));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_app_details));
                break;
            // Code 4 sets no desired value and adds no actor param, unlike codes 5 and 6.
            case 4:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_data_app_details));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_main_screen));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_app_details_requested));
                // Each app detail is added under its own resource key only when non-empty; with
                // all three missing, the map stays empty and the size check below attaches
                // nothing.
                if (!TextUtils.isEmpty(appName)) {
                    customParams
                            .put(context.getResources().getString(ResourceIds.StringIds.ga_event_application_name), appName);
                }
                if (!TextUtils.isEmpty(appVersion)) {
                    customParams
                            .put(context.getResources().getString(ResourceIds.StringIds.ga_event_application_version),
                                    appVersion);
                }
                if (!TextUtils.isEmpty(packageName)) {
                    customParams.put(context.getResources()
                            .getString(ResourceIds.StringIds.ga_event_application_package), packageName);
                }
                if (customParams.size() > 0) {
                    ga.setCustomParams(customParams);
                }
                break;
            case 5:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_data_stop_app));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_main_screen));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_stop_app));
                ga.setDesired(true);
                if (!TextUtils.isEmpty(appName)) {
                    customParams
                            .put(context.getResources().getString(ResourceIds.StringIds.ga_event_application_name), appName);
                }
                if (!TextUtils.isEmpty(appVersion)) {
                    customParams
                            .put(context.getResources().getString(ResourceIds.StringIds.ga_event_application_version),
                                    appVersion);
                }
                if (!TextUtils.isEmpty(packageName)) {
                    customParams.put(context.getResources()
                            .getString(ResourceIds.StringIds.ga_event_application_package), packageName);
                }
                // The actor param records whether accessibility is enabled on the device at the
                // moment of the call, as reported by AccessibilityManager.isEnabled. Enabled maps
                // to the accessibility actor string, otherwise to the standard one.
                AccessibilityManager accessibilityManager =
                        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (accessibilityManager.isEnabled()) {
                    customParams.put(context.getResources().getString(ResourceIds.StringIds.ga_event_actor), context
                            .getResources().getString(ResourceIds.StringIds.ga_event_actor_accessibility));
                } else {
                    customParams.put(context.getResources().getString(ResourceIds.StringIds.ga_event_actor),
                            context.getResources().getString(ResourceIds.StringIds.ga_event_actor_standard));
                }
                // Because an actor entry is put just above in both branches, this check always
                // passes in code 5, so the map is attached even when name, version and package are
                // all empty.
                if (customParams.size() > 0) {
                    ga.setCustomParams(customParams);
                }
                break;
            // Code 6 repeats code 5 field for field except the screen, which is app details
            // instead of the main data screen.
            case 6:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_data_stop_app));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_app_details));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_stop_app));
                ga.setDesired(true);
                if (!TextUtils.isEmpty(appName)) {
                    customParams
                            .put(context.getResources().getString(ResourceIds.StringIds.ga_event_application_name), appName);
                }
                if (!TextUtils.isEmpty(appVersion)) {
                    customParams.put(
                            context.getResources().getString(ResourceIds.StringIds.ga_event_application_version),
                            appVersion);
                }
                if (!TextUtils.isEmpty(packageName)) {
                    customParams.put(context.getResources()
                            .getString(ResourceIds.StringIds.ga_event_application_package), packageName);
                }
                // The same accessibility lookup as in code 5, held in a separately named local
                // because both cases share one switch scope.
                AccessibilityManager manager =
                        (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (manager.isEnabled()) {
                    customParams.put(context.getResources().getString(ResourceIds.StringIds.ga_event_actor), context
                            .getResources().getString(ResourceIds.StringIds.ga_event_actor_accessibility));
                } else {
                    customParams.put(context.getResources().getString(ResourceIds.StringIds.ga_event_actor),
                            context.getResources().getString(ResourceIds.StringIds.ga_event_actor_standard));
                }
                // As in code 5, the actor entry guarantees at least one entry, so the map is
                // always attached for code 6.
                if (customParams.size() > 0) {
                    ga.setCustomParams(customParams);
                }
                break;
        }

        // The performance feature and data category are fixed for every code, known or not.
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_event_feature_performance));
        ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_data));
        if (!TextUtils.isEmpty(action)) {
            ga.setLabel(action);
        }
        // These two flags are set after the switch, so they are true for every data event,
        // including codes that set no desired value.
        ga.setInteractive(true);
        ga.setUserInitiated(true);

        GATracker.track(context, ga);
    }

    /**
     * Sends one event for a notification. Codes 0 and 1 belong to the sticky notification category
     * and codes 2 and 3 to the retention notification category. Within each pair, the even code is
     * an action taken (user-initiated) and the odd code a flagged event (not user-initiated).
     * Category is set only inside the switch, so an unknown code leaves it unset as well, and no
     * code sets a screen.
     */
    public static void sendNotificationEvent(final Context context, int event, String trigger, String action,
            Map<String, String> customParams) {

        AnalyticsEvent ga = new AnalyticsEvent();
        switch (event) {
            case 0:
                ga.setEvent(
                        context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_sticky_notification_action_taken));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_action_taken));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_sticky_notification));
                ga.setUserInitiated(true);
                break;
            case 1:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_sticky_notification_flagged));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_flagged));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_sticky_notification));
                ga.setUserInitiated(false);
                break;
            case 2:
                ga.setEvent(
                        context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_retention_notification_action_taken));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_action_taken));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_retention_notification));
                ga.setUserInitiated(true);
                break;
            case 3:
                ga.setEvent(
                        context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_retention_notification_flagged));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_flagged));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_retention_notification));
                ga.setUserInitiated(false);
                break;
        }

        // Feature and interactive are fixed for all codes; interactive stays true even for the
        // flagged codes whose userInitiated is false.
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_event_feature_performance));
        ga.setInteractive(true);
        // Trigger and label are each applied only when non-empty, so passing null for either
        // simply omits that field.
        if (!TextUtils.isEmpty(trigger)) {
            ga.setTrigger(trigger);
        }
        if (!TextUtils.isEmpty(action)) {
            ga.setLabel(action);
        }

        // The caller's map is attached only when it is non-null and has at least one entry.
        if (customParams != null && customParams.size() > 0) {
            ga.setCustomParams(customParams);
        }

        GATracker.track(context, ga);
    }

    /**
     * Sends one event for a changed setting. Each code picks the event id, the category of the
     * area the setting belongs to, and the action. Every code then reports the main settings
     * screen and the settings feature, and is marked interactive and user-initiated. Code 8 also
     * records the new value as a user attribute through Track.
     */
    public static void sendSettingsChangeEvent(final Context context, int event, String action,
            Map<String, String> customParams) {

        AnalyticsEvent ga = new AnalyticsEvent();
        switch (event) {
            // Codes 0 and 2 send the same threshold-changed action and are told apart by event id
            // and category, memory versus battery.
            case 0:
                ga.setEvent(
                        context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_settings_memory_notify_threshold));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_memory));
                ga.setAction(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_action_notify_threshold_changed));
                break;
            case 1:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_battery_auto_extend));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_battery));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_auto_extend_changed));
                break;
            case 2:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_battery_notify_threshold));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_battery));
                ga.setAction(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_action_notify_threshold_changed));
                break;
            case 3:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_battery_call_notify_threshold));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_battery));
                ga.setAction(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_action_call_notify_threshold_changed));
                break;
            case 4:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_data_usage_threshold));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_data));
                ga.setAction(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_action_data_threshold_changed));
                break;
            // Code 5, the sync frequency setting, is the only settings code filed under the
            // general category.
            case 5:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_settings_sync_data));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_general));
                ga.setAction(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_action_sync_data_frequency_changed));
                break;
            case 6:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_storage_app_temp_files));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_storage));
                ga.setAction(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_action_app_temp_threshold_changed));
                break;
            case 7:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_storage_storage_files));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_storage));
                ga.setAction(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_action_storage_threshold_changed));
                break;
            // Code 8 fills the sticky notification event like the other codes and also writes
            // action as the value of a user attribute keyed by the sticky notification resource
            // string, closing the builder with finish. That attribute write uses action as given,
            // without the empty check that guards the label below.
            case 8:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_sticky_notification));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_notification));
                ga.setAction(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_action_sticky_notification_changed));
                // Add user attribute
                Track.userAttribute().add(
                        context.getResources().getString(ResourceIds.StringIds.ga_event_sticky_notification), action)
                        .finish();
                break;
            // Code 9 files the battery health indicator change under the notification category
            // rather than the battery category.
            case 9:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_battery_health_indicator));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_notification));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_battery_indicator_changed));
                break;
            case 10:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_battery_charging_threshold));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_battery));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_notify_charging_threshold));
                break;
            // Code 11, the trash auto-delete interval, joins codes 6 and 7 under the storage
            // category, each with its own action string.
            case 11:
                ga.setEvent(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_unique_id_settings_storage_delete_images_from_trash));
                ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_storage));
                ga.setAction(context.getResources()
                        .getString(ResourceIds.StringIds.ga_event_action_auto_delete_trash_interval_changed));
                break;

        }

        // Screen, feature and both flags are set after the switch, so every settings event reports
        // the main settings screen whatever its code.
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_event_feature_settings));
        ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_settings_main_screen));
        ga.setInteractive(true);
        ga.setUserInitiated(true);
        // The label is set from action only when it is non-empty, so code 8 can write an attribute
        // while the label stays unset.
        if (!TextUtils.isEmpty(action)) {
            ga.setLabel(action);
        }

        // The caller's map is attached only when it is non-null and has at least one entry.
        if (customParams != null && customParams.size() > 0) {
            ga.setCustomParams(customParams);
        }

        GATracker.track(context, ga);
    }

    /**
     * Sends the fixed launch event with no varying input: every field comes from resources, the
     * screen is the splash screen, and the event is marked interactive, user-initiated and
     * desired.
     */
    public static void sendAppLaunchEvent(final Context context) {
        AnalyticsEvent ga = new AnalyticsEvent();
        ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_app_launch));
        ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_app));
        ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_app_launch));
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_event_feature_app));
        ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_application_splash));
        ga.setInteractive(true);
        ga.setUserInitiated(true);
        ga.setDesired(true);
        GATracker.track(context, ga);
    }

    /**
     * Sends a rating-flow event for code 0 (feedback), 1 (rate it) or 2 (feedback sent). Codes 0
     * and 1 share the rating screen, while code 2 uses the rating-feedback screen. No code sets
     * desired, and category, feature and both flags are shared after the switch, so an unknown
     * code is tracked with only those shared fields.
     */
    public static void sendRatingEvent(final Context context, int event) {
        AnalyticsEvent ga = new AnalyticsEvent();

        switch (event) {
            case 0:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_rating_feedback));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_rating_feedback));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_application_rating));
                break;
            case 1:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_rating_rateit));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_rating_rateit));
                ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_application_rating));
                break;
            case 2:
                ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_feedback_send));
                ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_feedback_send));
                ga.setScreen(context.getResources()
                        .getString(ResourceIds.StringIds.ga_screen_application_ratingfeedback));
                break;
        }

        // Category, feature and the two flags are the same for all rating codes.
        ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_rating));
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_application));
        ga.setInteractive(true);
        ga.setUserInitiated(true);
        GATracker.track(context, ga);
    }

    /**
     * Sends the share-app event with fixed fields plus optional app details, using the same
     * add-if-non-empty pattern as data codes 4 to 6. For example, a name with null version and
     * package attaches a one-entry map.
     */
    public static void sendShareAppEvent(final Context context, String appName, String appVersion,
            String packageName) {
        AnalyticsEvent ga = new AnalyticsEvent();
        ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_share_app));
        ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_event_category_share_app));
        ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_share_app));
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_application));
        ga.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_application_shareapp));
        ga.setInteractive(true);
        ga.setUserInitiated(true);
        // The map is built after the fixed fields and is attached only if at least one detail was
        // added.
        Map<String, String> customParams = new HashMap<>();

        if (!TextUtils.isEmpty(appName)) {
            customParams.put(context.getResources().getString(ResourceIds.StringIds.ga_event_application_name),
                    appName);
        }
        if (!TextUtils.isEmpty(appVersion)) {
            customParams.put(context.getResources().getString(ResourceIds.StringIds.ga_event_application_version),
                    appVersion);
        }
        if (!TextUtils.isEmpty(packageName)) {
            customParams.put(context.getResources().getString(ResourceIds.StringIds.ga_event_application_package),
                    packageName);
        }
        // With name, version and package all null or empty, no custom params are set at all.
        if (customParams.size() > 0) {
            ga.setCustomParams(customParams);
        }

        GATracker.track(context, ga);
    }

    /**
     * Sends a tour-skip event whose screen is taken from the caller with no empty check, so a null
     * or empty screen reaches the tracker as given; every other field is fixed.
     */
    public static void sendTourSkipEvent(final Context context, String screen) {
        AnalyticsEvent ga = new AnalyticsEvent();
        ga.setEvent(context.getResources().getString(ResourceIds.StringIds.ga_event_unique_id_tour_skip));
        ga.setCategory(context.getResources().getString(ResourceIds.StringIds.ga_category_application));
        ga.setAction(context.getResources().getString(ResourceIds.StringIds.ga_event_action_tour_skip));
        ga.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_onboarding));
        ga.setScreen(screen);
        ga.setInteractive(true);
        ga.setUserInitiated(true);
        GATracker.track(context, ga);
    }

    /**
     * Reports that a screen was shown, through GATracker.trackScreen rather than track, and
     * without event id, action or category. The screen code, 0 to 30, picks the screen, mostly a
     * feature and a default trigger, and some of the interactive, userInitiated and desired flags.
     * Flags left unset in a case keep AnalyticsEvent's default. After the switch, a non-empty
     * trigger argument replaces any default trigger, and a non-empty dialogType is attached as the
     * only custom param.
     */
    public static void sendScreenViewEvent(final Context context, int screen, String trigger, String dialogType) {
        AnalyticsEvent event = new AnalyticsEvent();

        // There is no default branch: an unknown screen code sends a screen view with no screen
        // set, carrying only the caller's trigger and dialog type if given.
        switch (screen) {
            case 0:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_permission_settings));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_permission));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_main));
                event.setInteractive(true);
                event.setUserInitiated(true);
                break;
            // For example, code 1 with trigger null or "" keeps the main battery screen as
            // trigger, while code 1 with a non-empty trigger ends with the caller's value, because
            // the check after the switch runs last.
            case 1:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_permission_location));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_permission));
                event.setTrigger(
                        context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_main_screen));
                event.setInteractive(true);
                event.setUserInitiated(true);
                break;
            // Code 2 sets no default trigger, so its trigger comes only from the argument.
            case 2:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_permission_phone));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_permission));
                event.setInteractive(true);
                event.setUserInitiated(true);
                break;
            case 3:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_permission_storage));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_permission));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_main));
                event.setInteractive(true);
                event.setUserInitiated(true);
                break;
            case 4:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_application_help));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_application));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_main));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            case 5:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_main_screen));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_battery));
                event.setInteractive(true);
                event.setUserInitiated(true);
                break;
            case 6:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_extend_options));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_main_screen));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_battery));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            // Code 7 sets userInitiated but not interactive, as do codes 11, 14, 20, 26 and 27,
            // while code 8 sets interactive but not userInitiated.
            case 7:
                event.setScreen(
                        context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_sensor_drawer));
                event.setTrigger(
                        context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_main_screen));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_battery));
                event.setUserInitiated(true);
                break;
            case 8:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_hog_drawer));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_battery));
                event.setInteractive(true);
                break;
            case 9:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_main_screen));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_data));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            case 10:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_set_limit));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_data));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_main_screen));
                event.setInteractive(true);
                event.setUserInitiated(true);
                break;
            case 11:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_app_details));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_data));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_data_main_screen));
                event.setUserInitiated(true);
                break;
            // Code 12 takes its default trigger from the trigger_menu resource, while codes 20 to
            // 22 use the screen_menu resource; these are separate string ids.
            case 12:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_settings_main_screen));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_application));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_trigger_menu));
                event.setInteractive(true);
                event.setUserInitiated(true);
                break;
            // Code 13 is the only screen case that sets userInitiated to false, and it sets no
            // feature or default trigger.
            case 13:
                event.setScreen(
                        context.getResources().getString(ResourceIds.StringIds.ga_screen_battery_call_floater));
                event.setUserInitiated(false);
                break;
            case 14:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_junk));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_storage));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_main));
                event.setUserInitiated(true);
                break;
            case 15:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_applications));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_storage));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_main));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            case 16:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_files));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_storage));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_main));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            // Codes 17 and 24 are the only screen cases marked desired; code 17 also sets no
            // feature and no interactive flag.
            case 17:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_no_junk));
                event.setUserInitiated(true);
                event.setDesired(true);
                break;
            case 18:
                event.setScreen(context.getResources()
                        .getString(ResourceIds.StringIds.ga_screen_permission_app_usage_info));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_permission));
                event.setInteractive(true);
                event.setUserInitiated(true);
                break;
            // Code 19 sets interactive and its own feature but leaves userInitiated unset.
            case 19:
                event.setScreen(context.getResources()
                        .getString(ResourceIds.StringIds.ga_screen_create_boost_shortcut));
                event.setInteractive(true);
                event.setFeature(context.getResources()
                        .getString(ResourceIds.StringIds.ga_feature_create_boost_shortcut));
                break;
            case 20:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_application_about));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_application));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_menu));
                event.setUserInitiated(true);
                break;
            case 21:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_application_rating));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_application));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_menu));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            case 22:
                event.setScreen(context.getResources()
                        .getString(ResourceIds.StringIds.ga_screen_application_shareapp));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_application));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_menu));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            case 23:
                event.setScreen(context.getResources()
                        .getString(ResourceIds.StringIds.ga_screen_application_ratingfeedback));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_application));
                event.setTrigger(context.getResources()
                        .getString(ResourceIds.StringIds.ga_screen_application_rating));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            // Code 24 is the photos screen that codes 25, 26, 28 and 30 name as their default
            // trigger.
            case 24:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_photos));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_storage));
                event.setInteractive(true);
                event.setUserInitiated(true);
                event.setDesired(true);
                break;
            case 25:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_blurry_photos));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_storage));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_photos));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            case 26:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_photo_trash));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_storage));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_photos));
                event.setUserInitiated(true);
                break;
            case 27:
                // Code 27 uses its own residual-file feature and sets no trigger, so only a caller
                // trigger can fill it.
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_residual_file_dailog));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_residual_file));
                event.setUserInitiated(true);
                break;
            case 28:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_similar_photos));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_storage));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_photos));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            // Code 29 copies the trigger argument straight in, even when it is null or empty, so
            // its final trigger is always exactly what the caller passed.
            case 29:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_inline_help));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_storage));
                event.setTrigger(trigger);
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
            case 30:
                event.setScreen(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_whatsapp_photos));
                event.setFeature(context.getResources().getString(ResourceIds.StringIds.ga_feature_storage));
                event.setTrigger(context.getResources().getString(ResourceIds.StringIds.ga_screen_storage_photos));
                event.setUserInitiated(true);
                event.setInteractive(true);
                break;
        }
        // Runs after every case, so a non-empty caller trigger always replaces the default set in
        // the switch, while null or "" keeps the default.
        if (!TextUtils.isEmpty(trigger)) {
            event.setTrigger(trigger);
        }

        // A new single-entry map is built only for a non-empty dialogType, keyed by the
        // alert-state resource string; without a dialogType, no custom params are set.
        if (!TextUtils.isEmpty(dialogType)) {
            Map<String, String> params = new HashMap<>();
            params.put(context.getResources().getString(ResourceIds.StringIds.ga_screen_alert_state), dialogType);
            event.setCustomParams(params);
        }
        // Screen views go through trackScreen, while every other sender in this class uses track.
        GATracker.trackScreen(context, event);
    }

}
