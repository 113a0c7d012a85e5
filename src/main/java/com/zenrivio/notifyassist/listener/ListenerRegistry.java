package com.zenrivio.notifyassist.listener;

import android.content.Context;

import com.zenrivio.notifyassist.datastore.NotificationLogProvider;

/**
 * Tells the observers of the notification logs that the labels' buckets changed.
 */
public class ListenerRegistry {
    public static void notifyListeners(Context context) {
        context.getContentResolver().notifyChange(NotificationLogProvider.LOGS_URI, null);
    }
}
