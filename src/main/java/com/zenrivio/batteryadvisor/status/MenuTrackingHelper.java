/*
 * Builds one analytics event for a tapped menu entry and sends it through GATracker. The id picks
 * the event and action strings; ids 2 to 5 also attach an alert-state parameter read from a level
 * cached through ActionRecorder, id 1 attaches no params and id 6 an empty map. Every tracked
 * event carries the same feature, screen and category and is marked interactive, user-initiated
 * and desired; only the trigger varies between notification and home. Any other id sends nothing.
 */
package com.zenrivio.batteryadvisor.status;

import android.content.Context;

import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;

import java.util.HashMap;
import java.util.Map;

public class MenuTrackingHelper {
    /**
     * Shorthand for a tap from the home screen, so home is recorded as the trigger.
     */
    protected static void trackMenuClick(Context context, int id) {
        trackMenuClick(context, id, false);
    }

    /**
     * The event and params are built fresh per call. The switch is the only place ids are matched,
     * so a new menu entry needs its own case or it is silently left untracked.
     */
    protected static void trackMenuClick(Context context, int id, boolean isNotification) {
        AnalyticsEvent event = new AnalyticsEvent();
        Map<String, String> params = new HashMap<>();
        switch (id) {
            // Battery entry: its alert state comes from the cached battery colour level, turned
            // into text by getAlertStateText.
            case 2:
                event.setEvent(context.getResources().getString(R.string.ga_unique_id_menu_battery));
                event.setAction(context.getResources().getString(R.string.ga_action_menu_battery));
                params.put(context.getResources().getString(R.string.ga_alert_state),
                        getAlertStateText(context, ActionRecorder.getInt(context, "sp_key_cache_battery_color")));
                event.setCustomParams(params);
                // isNotification picks the notification trigger over the home one; each case
                // repeats the same choice.
                if (isNotification) {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_notification));
                } else {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_home));
                }
                event.setFeature(context.getResources().getString(R.string.ga_feature_general));
                event.setScreen(context.getResources().getString(R.string.ga_screen_main));
                event.setCategory(context.getResources().getString(R.string.ga_category_home));
                event.setInteractive(true);
                event.setUserInitiated(true);
                event.setDesired(true);
                GATracker.track(context, event);
                break;

            // Memory entry, reading the cached memory colour level.
            case 3:
                event.setEvent(context.getResources().getString(R.string.ga_unique_id_menu_memory));
                event.setAction(context.getResources().getString(R.string.ga_action_menu_memory));
                params.put(context.getResources().getString(R.string.ga_alert_state),
                        getAlertStateText(context, ActionRecorder.getInt(context, "sp_key_cache_mem_color")));
                event.setCustomParams(params);
                if (isNotification) {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_notification));
                } else {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_home));
                }
                event.setFeature(context.getResources().getString(R.string.ga_feature_general));
                event.setScreen(context.getResources().getString(R.string.ga_screen_main));
                event.setCategory(context.getResources().getString(R.string.ga_category_home));
                event.setInteractive(true);
                event.setUserInitiated(true);
                event.setDesired(true);
                GATracker.track(context, event);
                break;

            // Storage entry, reading the cached storage colour level.
            case 4:
                event.setEvent(context.getResources().getString(R.string.ga_unique_id_menu_storage));
                event.setAction(context.getResources().getString(R.string.ga_action_menu_storage));
                params.put(context.getResources().getString(R.string.ga_alert_state),
                        getAlertStateText(context, ActionRecorder.getInt(context, "sp_key_cache_storage_color")));
                event.setCustomParams(params);
                if (isNotification) {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_notification));
                } else {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_home));
                }
                event.setFeature(context.getResources().getString(R.string.ga_feature_general));
                event.setScreen(context.getResources().getString(R.string.ga_screen_main));
                event.setCategory(context.getResources().getString(R.string.ga_category_home));
                event.setInteractive(true);
                event.setUserInitiated(true);
                event.setDesired(true);
                GATracker.track(context, event);
                break;

            // Data entry; its key holds a level rather than a colour, but it is mapped the same
            // way.
            case 5:
                event.setEvent(context.getResources().getString(R.string.ga_unique_id_menu_data));
                event.setAction(context.getResources().getString(R.string.ga_action_menu_data));
                params.put(context.getResources().getString(R.string.ga_alert_state),
                        getAlertStateText(context, ActionRecorder.getInt(context, "sp_key_cache_data_level")));
                event.setCustomParams(params);
                if (isNotification) {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_notification));
                } else {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_home));
                }
                event.setFeature(context.getResources().getString(R.string.ga_feature_general));
                event.setScreen(context.getResources().getString(R.string.ga_screen_main));
                event.setCategory(context.getResources().getString(R.string.ga_category_home));
                event.setInteractive(true);
                event.setUserInitiated(true);
                event.setDesired(true);
                GATracker.track(context, event);
                break;

            // Quick boost entry; no custom params are set on this event.
            case 1:
                event.setEvent(context.getResources().getString(R.string.ga_unique_id_menu_quick_boost));
                event.setAction(context.getResources().getString(R.string.ga_action_menu_quick_boost));
                if (isNotification) {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_notification));
                } else {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_home));
                }
                event.setFeature(context.getResources().getString(R.string.ga_feature_general));
                event.setScreen(context.getResources().getString(R.string.ga_screen_main));
                event.setCategory(context.getResources().getString(R.string.ga_category_home));
                event.setInteractive(true);
                event.setUserInitiated(true);
                event.setDesired(true);
                GATracker.track(context, event);
                break;
            // Photos footer entry; the params map is attached but nothing is ever put into it, so
            // it goes out empty.
            case 6:
                event.setEvent(context.getResources().getString(R.string.ga_unique_id_footer_photos));
                event.setAction(context.getResources().getString(R.string.ga_action_footer_photos));
                event.setCustomParams(params);
                if (isNotification) {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_notification));
                } else {
                    event.setTrigger(context.getResources().getString(R.string.ga_trigger_home));
                }
                event.setFeature(context.getResources().getString(R.string.ga_feature_general));
                event.setScreen(context.getResources().getString(R.string.ga_screen_main));
                event.setCategory(context.getResources().getString(R.string.ga_category_home));
                event.setInteractive(true);
                event.setUserInitiated(true);
                event.setDesired(true);
                GATracker.track(context, event);
                break;
            // Unknown ids fall here and nothing is tracked.
            default:
                break;
        }
    }

    /**
     * Turns a cached level code into alert-state text: 2 yellow, 3 red, and 1 or any other value
     * green, so a 4 or a 0 also reports green.
     */
    public static String getAlertStateText(Context context, int state) {
        String alertState = context.getResources().getString(R.string.ga_alert_state_green);
        if (state == 2) {
            alertState = context.getResources().getString(R.string.ga_alert_state_yellow);
        } else if (state == 1) {
            alertState = context.getResources().getString(R.string.ga_alert_state_green);
        } else if (state == 3) {
            alertState = context.getResources().getString(R.string.ga_alert_state_red);
        }
        return alertState;
    }

}
