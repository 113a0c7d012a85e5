package com.zenrivio.notifyassist.broadcastreceivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zenrivio.notifyassist.services.WakefulIntentService;
import com.zenrivio.notifyassist.util.NotifUtils;

import java.util.Date;

/**
 * The assistant's daily alarms: the reminder of the notifications hidden today and the clean-up of
 * old logs, each handed to WakefulIntentService under a wake lock.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {
    static final String[] ACTIONS = {"com.zenrivio.notifyassist.intent.action.CREATE_UNSEEN_NOTIFICATION",
            "com.zenrivio.notifyassist.intent.action.AUTO_DELTE_NOTIFICATION"};

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(intent.getAction(), null, context, WakefulIntentService.class));
    }

    /** Schedules both alarms once a day, from the next evening. */
    public static void schedule(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long evening = NotifUtils.startOfDay(new Date()).getTime()
                + 20 * AlarmManager.INTERVAL_HOUR;
        for (int i = 0; i < ACTIONS.length; i++) {
            Intent intent = new Intent(ACTIONS[i], null, context, AlarmReceiver.class);
            PendingIntent operation = PendingIntent.getBroadcast(context, i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarms.setInexactRepeating(AlarmManager.RTC, evening, AlarmManager.INTERVAL_DAY, operation);
        }
    }
}
