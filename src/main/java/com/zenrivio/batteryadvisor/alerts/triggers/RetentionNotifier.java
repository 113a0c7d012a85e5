/*
 * Shows and removes the retention notification, always posted under id 2 so that each new trigger
 * replaces the one before. notifyTrigger fills a shared RemoteViews with the title and message
 * that NotificationVariables supplies for the trigger's type. It also attaches a PendingIntent
 * that opens the screen for that type, and dismiss cancels id 2. Types used here: 1 battery, 2
 * memory, 3 junk, 4 ad junk, 5 unused apps, 6 photos, 7 temperature, 8 data.
 */
package com.zenrivio.batteryadvisor.alerts.triggers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

import com.zenrivio.batteryadvisor.activity.HogAppsActivity;
import com.zenrivio.batteryadvisor.activity.SubPaneActivity;
import com.zenrivio.batteryadvisor.mc.MCMainActivity;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.feature.NotificationVariables;

/**
 * A class that handles displaying and dismissing Retention notifications
 */

public class RetentionNotifier {

    /**
     * Created once per process and reused; fillViews sets both the title and the message on every
     * post, so no text from an earlier trigger survives.
     */
    private static RemoteViews remoteViews = null;

    public static void notifyTrigger(Context context, Trigger trigger) {

        DebugLog.debug("RetentionNotification", "Notification triggered by trigger " + trigger.getType());

        NotificationManager mgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (remoteViews == null) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.retention_notification);
        }

        builder.setContent(RetentionNotifier.fillViews(context, remoteViews, trigger));
        builder.setContentIntent(RetentionNotifier.buildContentIntent(context, trigger.getType()));
        builder.setSmallIcon(R.drawable.ic_logo);
        // Auto cancel removes it when tapped, and not being ongoing lets the user swipe it away.
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        mgr.notify(2, builder.build());
    }

    public static void dismiss(Context context) {
        DebugLog.debug("RetentionNotification", "Notification dismissed");
        NotificationManager mgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Removes whichever trigger's notification is showing, since all of them share id 2.
        mgr.cancel(2);
    }

    static RemoteViews fillViews(Context context, RemoteViews views, Trigger trigger) {
        // Null views are returned unchanged.
        if (views != null) {
            views.setTextViewText(R.id.title, getTitle(context, trigger.getType()));

            // battery, storage, ad junk, temperature and data usage messages are colored
            if (1 == trigger.getType()
                    || 3 == trigger.getType()
                    || 4 == trigger.getType()
                    || 7 == trigger.getType()
                    || 8 == trigger.getType()) {
                // The span colors the whole message, from index 0 to its length, in the retention
                // message color; the other types get plain text.
                String msg = getMessage(context, trigger);
                SpannableString spanText = new SpannableString(msg);
                spanText.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                        R.color.retention_notification_msg_color)),
                        0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                views.setTextViewText(R.id.message, spanText);
            } else {
                views.setTextViewText(R.id.message, getMessage(context, trigger));
            }
        }

        return views;
    }

    static String getTitle(Context context, int type) {
        // A type outside 1 to 8 matches no case and leaves the title empty.
        String ret = "";

        switch (type) {
            case 5:
                ret = NotificationVariables.getUnusedAppsTitle(context);
                break;
            case 1:
                ret = NotificationVariables.getBatteryTitle(context);
                break;
            case 4:
                ret = NotificationVariables.getAdJunkTitle(context);
                break;
            case 3:
                ret = NotificationVariables.getJunkTitle(context);
                break;
            case 2:
                ret = NotificationVariables.getMemoryTitle(context);
                break;
            case 6:
                ret = NotificationVariables.getPhotosTitle(context);
                break;
            case 7:
                ret = NotificationVariables.getTemperatureTitle(context);
                break;
            case 8:
                ret = NotificationVariables.getDataTitle(context);
                break;
        }

        return ret;
    }

    static String getMessage(Context context, Trigger trigger) {
        // Uses the same type numbering as getTitle; an unmatched type leaves the message empty.
        String ret = "";

        switch (trigger.getType()) {
            case 1:
                ret = NotificationVariables.getBatteryMessage(context);
                break;
            case 3:
                ret = NotificationVariables.getJunkMessage(context);
                break;
            case 5:
                ret = NotificationVariables.getUnusedAppsMessage(context);
                break;
            case 2:
                ret = NotificationVariables.getMemoryMessage(context);
                break;
            case 4:
                ret = NotificationVariables.getAdJunkMessage(context);
                break;
            case 6:
                ret = NotificationVariables.getPhotosMessage(context);
                break;
            case 7:
                ret = NotificationVariables.getTemperatureMessage(context);
                break;
            case 8:
                ret = NotificationVariables.getDataMessage(context);
                break;
        }

        return ret;
    }

    static PendingIntent buildContentIntent(Context context, int type) {
        // Callers must pass a type from 1 to 8, since only those cases create an intent.
        Intent intent = null;

        // Types 3 and 4 open the storage cleaner on page 0, type 6 on page 1 and type 5 on page 2.
        // Types 2 and 7 both open MCMainActivity, and 8 opens SubPaneActivity with the dmmain
        // action.
        switch (type) {
            case 1:
                intent = new Intent(context, HogAppsActivity.class);
                break;

            case 3:
            case 4:
                intent = new Intent(context, StorageCleanActivity.class);
                intent.putExtra("STORAGE_PAGE", 0);
                break;

            case 6:
                intent = new Intent(context, StorageCleanActivity.class);
                intent.putExtra("STORAGE_PAGE", 1);
                break;

            case 5:
                intent = new Intent(context, StorageCleanActivity.class);
                intent.putExtra("STORAGE_PAGE", 2);
                break;

            case 2:
                intent = new Intent(context, MCMainActivity.class);
                break;

            case 7:
                intent = new Intent(context, MCMainActivity.class);
                break;

            case 8:
                intent = new Intent(context, SubPaneActivity.class);
                intent.setAction("com.zenrivio.batteryadvisor.action.dmmain");
                break;
        }

        intent.putExtra("trigger_type", type);
        // Using the type as the request code gives each type its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras, so trigger_type matches the latest post of
        // that type.
        return PendingIntent.getActivity(context, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
