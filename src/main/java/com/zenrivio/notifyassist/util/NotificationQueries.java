package com.zenrivio.notifyassist.util;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.notifyassist.datastore.database.NotificationDbHelper;
import com.zenrivio.notifyassist.datastore.model.ConfigEntry;
import com.zenrivio.notifyassist.notification.models.NotificationLog;

import java.util.ArrayList;

/**
 * The queries the assistant's parts make of NotificationDbHelper.
 */
public class NotificationQueries {
    public static ConfigEntry getEntryById(Context context, int appId) {
        return NotificationDbHelper.getInstance(context).getSupportedAppById(appId);
    }

    public static ConfigEntry getEntryByPackage(Context context, String packageName) {
        return NotificationDbHelper.getInstance(context).getSupportedAppByPackage(packageName);
    }

    /** The logs created before the date. */
    public static ArrayList<NotificationLog> loadLogs(Context context, String date) {
        ArrayList<NotificationLog> logs = new ArrayList<>();
        Cursor cursor = NotificationDbHelper.getInstance(context).queryNotiLogsBefore(date);
        if (cursor != null) {
            try {
                for (boolean more = cursor.getCount() > 0; more; more = cursor.moveToNext()) {
                    logs.add(NotificationLog.NotificationLogMapper.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return logs;
    }

    /** The bucket's unseen logs created from start to before end. */
    public static int insertNotification(Context context, int bucketId, String start, String end) {
        return NotificationDbHelper.getInstance(context).countUnseenNotiLogsInRange(bucketId, start, end);
    }
}
