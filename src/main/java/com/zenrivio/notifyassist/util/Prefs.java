package com.zenrivio.notifyassist.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The notification assistant's settings: whether the system has bound its listener, and the
 * install's key for the classifier's training files.
 */
public class Prefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("notify_assist", Context.MODE_PRIVATE);
    }

    public static void setListenerStatus(boolean bound, Context context) {
        prefs(context).edit().putBoolean("listener_status", bound).commit();
    }

    public static boolean hasUuid(Context context) {
        return prefs(context).contains("uuid");
    }

    public static String getUuid(Context context) {
        return prefs(context).getString("uuid", null);
    }

    static void setUuid(Context context, String uuid) {
        prefs(context).edit().putString("uuid", uuid).commit();
    }
}
