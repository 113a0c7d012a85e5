/*
 * Handles alarm-delivered intents for two jobs: posting a reminder about today's notifications in
 * the bucket keyed "Hidden", and queueing old notification logs for deletion. Intents whose
 * explicit component is outside this app's package are dropped at once. Any other intent has its
 * job chosen by action and is then handed to AlarmReceiver.completeWakefulIntent, whichever job
 * ran. countHiddenNotifications works out today's count, and that count becomes the text of
 * showUnseenNotification's reminder.
 */
package com.zenrivio.notifyassist.services;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.resources.ResourceIds;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zenrivio.notifyassist.broadcastreceivers.AlarmReceiver;
import com.zenrivio.notifyassist.datastore.DataStoreHelper;
import com.zenrivio.notifyassist.datastore.StoreCache;
import com.zenrivio.notifyassist.datastore.model.RankedItem;
import com.zenrivio.notifyassist.notification.models.NotificationLog;
import com.zenrivio.notifyassist.util.NotificationQueries;
import com.zenrivio.notifyassist.util.NotifUtils;
import com.zenrivio.notifyassist.util.log.NotifyLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Intent service that posts the unseen notifications reminder and auto deletes old notification logs.
 *
 */
public class WakefulIntentService extends IntentService {

    private static final String logTag = WakefulIntentService.class.getSimpleName();

    public WakefulIntentService() {
        super("WakefulIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String packageName = null;

        if (intent.getComponent() != null) {
            packageName = intent.getComponent().getPackageName();
        }
        if (packageName == null || !packageName.equalsIgnoreCase(this.getApplicationContext().getPackageName())) {
            return;
        }
        if (intent.getAction().equalsIgnoreCase("com.zenrivio.notifyassist.intent.action.CREATE_UNSEEN_NOTIFICATION")) {
            try {
                // The count picks the singular or plural string, and each is formatted with the
                // count. For example, 1 uses str_unseen_notifications_one and 4 uses
                // str_unseen_notifications_other with 4 filled in; zero posts nothing.
                int notificationStatus = countHiddenNotifications();

                if (notificationStatus > 0) {
                    String text;
                    if (notificationStatus == 1) {
                        text = String.format(getResources().getString(R.string
                                .str_unseen_notifications_one), notificationStatus);
                    } else {
                        text = String.format(getResources().getString(R.string
                                .str_unseen_notifications_other), notificationStatus);
                    }
                    showUnseenNotification(text);
                }
            } catch (Exception e) {
                e.printStackTrace();
                NotifyLogger.logMessage(getApplicationContext(), logTag, e.getMessage());
            }
        } else if (intent.getAction()
                .equalsIgnoreCase("com.zenrivio.notifyassist.intent.action.AUTO_DELTE_NOTIFICATION")) {//auto delete
            // logic
            // loads the old notification logs to be deleted
            ArrayList<NotificationLog> logs = new ArrayList<>();
            try {
                // getCutoffTimestamp sets which logs loadLogs returns, and a null or empty result
                // queues nothing.
                logs = NotificationQueries.loadLogs(this, NotifUtils
                        .getCutoffTimestamp());
                if (logs != null && logs.size() > 0) {
                    // The old logs found by the cutoff query are queued for deletion.
                    DataStoreHelper.NotificationDataAccess.queueDelete(this, logs);
                }
            } catch (Exception e) {
                e.printStackTrace();
                NotifyLogger.logMessage(getApplicationContext(), logTag, e.getMessage());
            }
        }
        // Reached for every intent that passes the package check, even when a job threw, since
        // both jobs catch their own exceptions.
        AlarmReceiver.completeWakefulIntent(intent);
    }

    private int countHiddenNotifications() {
        StoreCache storeCache = StoreCache.getInstance(this);
        if (storeCache == null) {
            return 0;
        }
        HashMap<String, RankedItem> bucketMap = storeCache.getBucketsByPackage();
        if (bucketMap == null) {
            return 0;
        }

        // The rank of the bucket keyed exactly "Hidden" is passed on as the bucket id. A missing
        // cache, map or entry returns 0, which posts no reminder.
        RankedItem hiddenBucket = bucketMap.get("Hidden");
        if (hiddenBucket == null) {
            return 0;
        }

        // Both bounds use this pattern, with four fractional-second digits in the US locale, and
        // span from the start of today to the start of tomorrow. The method returns
        // insertNotification's result for that bucket and range.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS", Locale.US);
        String dateString1 = sdf.format(NotifUtils.startOfDay(new Date()));
        String dateString2 = sdf.format(NotifUtils.startOfNextDay(new Date()));
        return NotificationQueries.insertNotification(this, hiddenBucket.getRank(), dateString1, dateString2);
    }

    private void showUnseenNotification(String message) {

        NotificationManager notifmgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The activity is addressed only by action string, with the extra bucketNumber set to the
        // string "1".
        Intent intent = new Intent("com.zenrivio.batteryadvisor.notificationmanager.NotifyMainActivity");
        Bundle pushBundle = new Bundle();
        pushBundle.putString("bucketNumber", "1");

        intent.putExtras(pushBundle);

        // Request code 0 and no update flag, so an existing matching PendingIntent is reused with its
        // old extras; immutable, as Android 12 and later refuse one with no mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder nc = new NotificationCompat.Builder(this);
        nc.setSmallIcon(R.drawable.ic_mmb_logo);
        nc.setContentTitle(this.getResources().getString(ResourceIds.StringIds.app_name));
        nc.setContentText(message);
        nc.setAutoCancel(true);
        nc.setContentIntent(pendingIntent);
        // The fixed id 123 replaces any earlier reminder instead of adding another, and
        // auto-cancel removes the reminder once it is tapped.
        notifmgr.notify(123, nc.build());
    }
}
