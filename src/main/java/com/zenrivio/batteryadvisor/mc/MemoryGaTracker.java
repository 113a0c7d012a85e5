/*
 * Builds analytics events for the memory screen and sends each one through GATracker. A memory
 * clean produces one event carrying the alert state and who triggered it. A selection change
 * produces one event per package in the map, labelled checked or unchecked and carrying the app
 * label, package name and version. Both public methods pass their type straight into trackAction,
 * which picks the branch: type 1 builds the clean event, type 2 the selection events, and any
 * other type sends nothing.
 */
package com.zenrivio.batteryadvisor.mc;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zenrivio.batteryadvisor.utils.PackageUtils;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class MemoryGaTracker {

    protected static void trackMemoryClean(Context mContext, int type, int colorStatus, String actor) {
        // The log guard avoids building the message when level 0 logging is off.
        if (DebugLog.isLoggable("MCGATracker", 0)) {
            DebugLog.debug("MCGATracker", "TYPE_ACTION_MEMORY_CLEAN");
        }
        // The type is passed through unchanged, so a call with type 2 reaches the selection branch
        // with a null map and sends nothing.
        trackAction(mContext, type, null, colorStatus, actor);
    }

    protected static void trackSelectChange(Context mContext, int type, Map<String, Boolean> selections) {
        if (DebugLog.isLoggable("MCGATracker", 0)) {
            DebugLog.debug("MCGATracker", "TYPE_ACTION_SELECT_CHANGE");
        }
        // The selection branch never reads colorStatus or actor, so -1 and an empty string only
        // fill the parameters.
        trackAction(mContext, type, selections, -1, "");
    }


    // type 1 is a memory clean, type 2 a change of the app selection
    private static void trackAction(Context mContext, int type, Map<String, Boolean> selections, int colorStatus, String actor) {
        switch (type) {

            case 1: {
                AnalyticsEvent event;
                if (DebugLog.isLoggable("MCGATracker", 0)) {
                    DebugLog.debug("MCGATracker", "TYPE_ACTION_MEMORY_CLEAN actor=" + actor + ";colorStatus=" + colorStatus);
                }
                // Custom parameters are keyed by resource strings, so the sent key names come from
                // resources, not from this code.
                Map<String, String> customs = new HashMap<String, String>();

                event = new AnalyticsEvent();
                event.setFeature(mContext.getResources().getString(R.string.ga_feature_performance));
                event.setScreen(mContext.getResources().getString(R.string.ga_screen_memory_main_screen));
                event.setCategory(mContext.getResources().getString(R.string.ga_category_memory));
                event.setInteractive(true);
                event.setUserInitiated(true);
                event.setEvent(mContext.getResources().getString(R.string.ga_unique_id_memory_clean));
                event.setAction(mContext.getResources().getString(R.string.ga_action_memory_clean));
                // colorStatus is turned into an alert-state name; for example 3 gives the red
                // string and 2 the yellow one.
                customs.put(mContext.getResources().getString(R.string.ga_alert_state), alertStateName(mContext, colorStatus));
                customs.put(mContext.getResources().getString(R.string.ga_key_actor), actor);
                event.setCustomParams(customs);
                // Only the clean event is marked desired; the selection events never call
                // setDesired.
                event.setDesired(true);
                GATracker.track(mContext, event);
            }
            break;

            case 2: {
                // A null or empty map sends no event at all.
                if (selections!=null && selections.size() > 0) {
                    Set<String> pkgs = selections.keySet();
                    String apkName;
                    PackageInfo pi;
                    // A new event is built for each package, so nothing carries over from one
                    // package's event to the next.
                    AnalyticsEvent event = null;
                    Iterator<String> iter = pkgs.iterator();
                    while (iter.hasNext()) {
                        apkName = iter.next();
                        if (DebugLog.isLoggable("MCGATracker", 0)) {
                            DebugLog.debug("MCGATracker", "TYPE_ACTION_MEMORY_CLEAN apkname=" + apkName);
                        }
                        pi = PackageUtils.getPackageInfo(mContext, apkName);
                        // A package with no info is skipped; later packages still get an event.
                        if (pi != null && pi.applicationInfo != null) {
                            event = new AnalyticsEvent();
                            event.setFeature(mContext.getResources().getString(R.string.ga_feature_performance));
                            event.setScreen(mContext.getResources().getString(R.string.ga_screen_memory_main_screen));
                            event.setCategory(mContext.getResources().getString(R.string.ga_category_memory));
                            event.setInteractive(true);
                            event.setUserInitiated(true);
                            event.setEvent(mContext.getResources().getString(R.string.ga_unique_id_memory_application_selection_changed));
                            event.setAction(mContext.getResources().getString(R.string.ga_action_memory_application_selection_changed));

                            // A true value gives the checked label and false the unchecked one.
                            if (selections.get(apkName)) {
                                event.setLabel(mContext.getResources().getString(R.string.ga_application_stage_change_checked));
                            } else {
                                event.setLabel(mContext.getResources().getString(R.string.ga_application_stage_change_unchecked));
                            }

                            Map<String, String> customs = new HashMap<String, String>();
                            // loadLabel returns a CharSequence, which String.valueOf turns into
                            // the app's display name.
                            customs.put(mContext.getResources().getString(R.string.ga_memory_selection_change_appname), String.valueOf(pi.applicationInfo.loadLabel(mContext.getPackageManager())));
                            customs.put(mContext.getResources().getString(R.string.ga_memory_selection_change_apkname), apkName);
                            // versionName may be null; HashMap accepts a null value, so the entry
                            // is still added.
                            customs.put(mContext.getResources().getString(R.string.ga_memory_selection_change_apkversion), pi.versionName);
                            event.setCustomParams(customs);
                            GATracker.track(mContext, event);
                        } else {
                            continue;
                        }
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Maps an alert status to its name: 3 gives red, 1 gives green, and any other value, including
     * -1 and 2, gives yellow.
     */
    private static String alertStateName(Context mContext, int status) {
        String ret = mContext.getResources().getString(R.string.ga_alert_state_green);
        if (status == 3)
            ret = mContext.getResources().getString(R.string.ga_alert_state_red);
        else if (status == 1)
            ret = mContext.getResources().getString(R.string.ga_alert_state_green);
        else
            ret = mContext.getResources().getString(R.string.ga_alert_state_yellow);

        return ret;
    }
}
