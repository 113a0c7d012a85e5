/*
 * Validates a scheduler configuration at construction and, unless a matching broadcast is already
 * pending, arms a one-shot wake-up alarm that fires the subclass-supplied intent after the
 * configured interval. Subclasses supply the intent through getIntent and the work through
 * performOperation, which beat runs. The scheduler name's hashCode serves as the PendingIntent
 * request code, so lookup and scheduling depend on the same name and intent. The constructor calls
 * initialize, so subclass fields are not yet assigned when getIntent runs.
 */
package com.elmetor.analytics.framework.beatbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

/**
 * Scheduler handler class which determines whether to perform operation or not.
 */
public abstract class Beat implements IBeat {

    protected Context context;
    protected IConfiguration configuration;

    public Beat(Context context, IConfiguration configuration) throws InitializationException {
        this.context = context;
        this.configuration = configuration;
        initialize();
    }

    private void initialize() throws InitializationException {
        String schedulerName = configuration.getValue("name");
        IConfiguration scheduleConfiguration = configuration.getConfiguration("schedule");
        try {
            if (schedulerName == null) {
                throw new InitializationException("Invalid configuration - <scheduler> name key is missing.");
            }

            if (scheduleConfiguration == null) {
                throw new InitializationException("Invalid configuration - <scheduler> schedule key is missing.");
            }

            if (scheduleConfiguration.getValue("intervalMinutes") == null) {
                throw new InitializationException("Invalid configuration - <schedule> intervalMinutes key is missing.");
            }
            // Converts minutes to milliseconds, e.g. "15" gives 900000; a non-numeric value raises
            // NumberFormatException, which the catch below rethrows as InitializationException.
            long intervalMinuteInMilli = Long.parseLong(scheduleConfiguration.getValue("intervalMinutes")) * 60000L;
            // Only a strictly positive interval passes; "0" or "-5" is rejected here.
            if (!isNegativeOrZero(intervalMinuteInMilli)) {
                throw new InitializationException("Invalid configuration - <schedule> intervalMinutes<" + scheduleConfiguration.getValue("intervalMinutes") + "> is invalid!");
            }
            Intent intent = getIntent();

            if (intent == null) {
                throw new InitializationException("In BeatBox, BroadcastReceiver is not defined.");
            }
            // The extras let the receiver identify the scheduler; the intervalMinutes extra
            // carries the millisecond value as a string, not minutes.
            intent.putExtra("schedulerName", schedulerName);
            intent.putExtra("intervalMinutes", String.valueOf(intervalMinuteInMilli));
            // A broadcast left pending by an earlier construction with the same name is found
            // here, so creating the object again neither reschedules nor restarts the countdown.
            PendingIntent pendingIntent = getPendingIntent(intent, schedulerName.hashCode());

            // Only schedule the alarm when no matching one exists yet.
            if (pendingIntent == null) {
                pendingIntent = PendingIntent.getBroadcast(context, schedulerName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // On API 23 and above setAndAllowWhileIdle lets the alarm fire during Doze; older
                // devices use set. Both are one-shot, so nothing here makes the alarm repeat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, intervalMinuteInMilli + System.currentTimeMillis(), pendingIntent);
                }
                else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, intervalMinuteInMilli + System.currentTimeMillis(), pendingIntent);
                }
                if (AnalyticsContext.getContext().isDebug()) {
                    Log.d("Scheduler", "BeatBox has been initialized with the " + scheduleConfiguration.getValue("intervalMinutes") + " interval scheduler name " + schedulerName);
                }
            }
        } catch (NumberFormatException ex) {
            throw new InitializationException("Invalid configuration - <schedule> intervalMinutes<" + scheduleConfiguration.getValue("intervalMinutes") + "> is invalid!");
        }
    }

    /**
     * Final, so subclasses change behaviour only through performOperation, whose result is
     * returned unchanged.
     */
    public final boolean beat() {
        return performOperation();
    }

    protected abstract boolean performOperation();

    protected abstract Intent getIntent();

    private PendingIntent getPendingIntent(Intent intent, int id) {
        // FLAG_NO_CREATE makes this return null instead of creating a PendingIntent when none with
        // this request code and an equivalent intent exists.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);
    }

    private boolean isNegativeOrZero(long milliseconds) {
        return (milliseconds > 0);
    }
}
