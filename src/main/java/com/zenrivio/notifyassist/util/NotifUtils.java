package com.zenrivio.notifyassist.util;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.zenrivio.notifyassist.notification.models.NotificationLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Helpers of the notification assistant.
 */
public class NotifUtils {
    /** Logs older than this many days are deleted by the daily clean-up. */
    private static final int KEEP_DAYS = 30;

    /** An incoming call or a Hangouts ring: a call-category notification. */
    public static boolean isCallOrHangoutsRing(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        return notification != null && Notification.CATEGORY_CALL.equals(notification.category);
    }

    /** The ids of the apps the logs come from. */
    public static Set<Integer> collectIds(ArrayList<NotificationLog> logs) {
        Set<Integer> appIds = new HashSet<>();
        for (NotificationLog log : logs) {
            appIds.add(log.getAppId());
        }
        return appIds;
    }

    /** For each app of the logs, the buckets its logs are in. */
    public static HashMap<Integer, ArrayList<Integer>> groupIdsByKey(ArrayList<NotificationLog> logs) {
        HashMap<Integer, ArrayList<Integer>> bucketsByApp = new HashMap<>();
        for (NotificationLog log : logs) {
            ArrayList<Integer> buckets = bucketsByApp.get(log.getAppId());
            if (buckets == null) {
                buckets = new ArrayList<>();
                bucketsByApp.put(log.getAppId(), buckets);
            }
            if (!buckets.contains(log.getBucketId())) {
                buckets.add(log.getBucketId());
            }
        }
        return bucketsByApp;
    }

    /** The sender as the log keeps it: the title without surrounding spaces, in lower case. */
    public static String getDisplayName(String title) {
        return title == null ? null : title.trim().toLowerCase(Locale.US);
    }

    /** A new key for this install's classifier files. */
    public static void resetUuid(Context context) {
        Prefs.setUuid(context, UUID.randomUUID().toString());
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date startOfNextDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** The created date, as the logs store it, before which logs are deleted. */
    public static String getCutoffTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startOfDay(new Date()));
        calendar.add(Calendar.DAY_OF_MONTH, -KEEP_DAYS);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.US).format(calendar.getTime());
    }
}
