/*
 * Decides from elapsed-time rules whether an ad may be shown now, and maps numeric request types
 * to placement names. isTimeToShowAds combines the first-launch time from preferences, a
 * last-trigger time from ActionRecorder and two remotely configured thresholds in milliseconds.
 */
package com.zenrivio.batteryadvisor.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fbreport.RemoteConfigManager;
import com.zenrivio.product.configuration.Configurations;

public class AdsUtils {
    public static long getFirstLaunchTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("pref_notification_trigger", Context.MODE_PRIVATE);
        // Returns 0 when the key was never written, which makes the time since install equal to
        // the current epoch time and so always past the install threshold.
        return sp.getLong("first_launch_time", 0);
    }

    public static boolean isTimeToShowAds(Context context) {
        boolean show = false;

        // Get default configuration manager
        RemoteConfigManager rcm = RemoteConfigManager.getInstance();

        // ad_display_after_install_time: after user install 5 min start display ad
        int ad_display_after_install_time = rcm.getInt(Configurations.CONFIGURATIONS.AD_DISPLAY_AFTER_INSTALL_TIME, 5 * 60 * 1000);

        // ad_display_interval: 1min
        int ad_display_interval = rcm.getInt(Configurations.CONFIGURATIONS.AD_DISPLAY_INTERVAL, 1 * 60 * 1000);

        long firstLaunchTime = getFirstLaunchTime(context);
        long current = System.currentTimeMillis();
        long interval = current - firstLaunchTime;

        // Only read here: this method never updates the trigger time, so calling it repeatedly
        // does not restart the interval.
        long lastTriggerTime = ActionRecorder.getLong(context, "ad_last_trigger_time");
        DebugLog.debug("AdsUtils", "firstLaunchTime = " + firstLaunchTime + ", current = " + current + ", ad_display_after_install_time = "
                + ad_display_after_install_time + ", ad_display_interval = " + ad_display_interval + ", lastTriggerTime = " + lastTriggerTime + ", interval = " + interval);

        // Both gaps must strictly exceed their thresholds. Example with the defaults: installed
        // 400000 ms ago (above 300000) but last triggered 30000 ms ago (not above 60000) gives
        // false; 90000 ms since the last trigger would give true.
        if (interval > ad_display_after_install_time && current - lastTriggerTime > ad_display_interval) {
            show = true;
            DebugLog.debug("AdsUtils", "isTimeToShowAds: true");
        } else {
            DebugLog.debug("AdsUtils", "isTimeToShowAds: false");
        }

        return show;
    }

    public static String getPlacementName(int requestType) {
        String placement = "quick_boost";
        // Unlisted codes such as 5 fall through to the default and keep "quick_boost".
        switch (requestType) {
            case 1:
            case 19:
                placement = "quick_boost";
                break;
            case 2:
                placement = "memory_cleanup";
                break;
            case 3:
            case 7:
            case 8:
                placement = "storage_cleanup";
                break;
            case 4:
                placement = "extend_battery";
                break;
            case 9:
            case 16:
            case 17:
                placement = "photo_cleanup";
                break;
            default:
                break;
        }
        return placement;
    }
}
