/*
 * Posts a one-off quick boost notification, id 3, that opens PSMainActivity with the Boost action.
 * It posts only when the operator name is brazil, the default language is pt or en, and the last
 * post was not within five minutes. The time of each post is stored in a private preference file,
 * and wasTriggeredRecently reads it back to enforce the five-minute gap. cancel removes the same
 * id.
 */
package com.zenrivio.batteryadvisor.alerts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;

import java.util.Locale;

/**
 * Quick Boost notification
 */
public class QuickBoostNotifier {

    /**
     * Inflated once per process and reused for every post; nothing is set on it after inflation.
     */
    static RemoteViews remoteViews = null;

    public static void notifyIfEligible(Context context) {
        String operatorName = BaConfig.getOperatorName(context);
        boolean isBrazilBuild = operatorName.equalsIgnoreCase("brazil");
        boolean isTriggered = wasTriggeredRecently(context);
        Locale locale = Locale.getDefault();

        if (DebugLog.isLoggable("QuickBoostNotification", Log.DEBUG)) {
            DebugLog.debug("QuickBoostNotification", "isBrazilBuild = " + isBrazilBuild
            + ", isTriggered = " + isTriggered
            + ", locale = " + locale.getLanguage());
        }

        // Any language other than Portuguese or English returns before posting, so no trigger time
        // is saved.
        if (!locale.getLanguage().equalsIgnoreCase("pt")
                && !locale.getLanguage().equalsIgnoreCase("en"))
            return;

        if (isBrazilBuild && !isTriggered) {
            NotificationManager mgr = (NotificationManager)context.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            if (remoteViews == null) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.quick_boost_notification);
            }

            Intent intent = new Intent(context, PSMainActivity.class);
            intent.setAction("com.zenrivio.batteryoptimizer.action.Boost");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // intent on each post.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContent(remoteViews);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.drawable.ic_logo);
            builder.setAutoCancel(true);
            builder.setOngoing(false);

            mgr.notify(3, builder.build());
            // Saved only after a post, so a call that posts nothing does not restart the
            // five-minute window.
            saveLastTriggerTime(context, System.currentTimeMillis());
        }
    }

    public static void cancel(Context context) {
        NotificationManager mgr = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        mgr.cancel(3);
    }

    public static void saveLastTriggerTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences("pref_quick_boost_notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_trigger_time", time);
        editor.commit();
    }

    public static long getLastTriggerTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref_quick_boost_notification", Context.MODE_PRIVATE);
        return prefs.getLong("last_trigger_time", 0);
    }

    public static boolean wasTriggeredRecently(Context context) {
        long lastTriggerTime = getLastTriggerTime(context);
        long currentTime = System.currentTimeMillis();

        // Zero means never posted. 5 * 60 * 1000 = 300000 ms, so a post 120000 ms ago gives true
        // and one 400000 ms ago gives false.
        if (lastTriggerTime != 0 && (currentTime - lastTriggerTime) < (5 * 60 * 1000)) {
            return true;
        }

        return false;
    }
}
