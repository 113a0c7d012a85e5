package com.zenrivio.admediation.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenrivio.admediation.AdManager;
import com.zenrivio.admediation.receiver.StartAlarmReceiver;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.PreferenceStore;

/**
 * Handles scheduling and rescheduling of alarms for ad revenue and discover sync.
 */
public class AlarmScheduler {
    /**
     * Intervals below five minutes (300000 ms) are ignored, so no alarm is set for them.
     */
    private final long minIntervalMillis = 5 * 60 * 1000L;

    /**
     * Initializes alarm scheduling for discover sync and Facebook ad revenue.
     */
    public void scheduleAlarms(Context context) {
        // Only gates the discover sync alarm; the revenue alarm is scheduled whether or not
        // AdManager is initialized.
        boolean isFeatureEnabled = isFeatureEnabled();

        // FLAG_NO_CREATE lookup on the same request code and intent, so an alarm already pending
        // is not replaced.
        if (isFeatureEnabled && !isAlarmRegistered(context, 4455, createIntent(context, 4455))) {
            scheduleDiscoverSync(context);
        }

        if (!isAlarmRegistered(context, 3344, createIntent(context, 3344))) {
            scheduleFbRevenueSync(context);
        }
    }

    /**
     * Returns whether the feature is enabled, checked via AdManager.
     */
    public boolean isFeatureEnabled() {
        return AdManager.isInitialized();
    }

    /**
     * Schedules the alarm for the discover sync event.
     */
    public void scheduleDiscoverSync(Context context) {
        PendingIntent pendingIntent = createPendingIntent(context, 4455, createIntent(context, 4455));
        // A missing or zero config value falls below the minimum and leaves the alarm unscheduled.
        long interval = ConfigurationHolder.getRepository().getLong("discover_refresh_interval");

        if (interval >= minIntervalMillis) {
            scheduleAlarm(context, pendingIntent, interval, "init_discover_sync_alarm_scheduler_time");
        }
    }

    /**
     * Schedules the alarm for the Facebook ad revenue file sync event.
     */
    public void scheduleFbRevenueSync(Context context) {
        PendingIntent pendingIntent = createPendingIntent(context, 3344, createIntent(context, 3344));
        long interval = ConfigurationHolder.getRepository().getLong("fb_ad_revenue_file_download_interval");

        if (interval >= minIntervalMillis) {
            scheduleAlarm(context, pendingIntent, interval, "init_fb_ad_revenue_alarm_scheduler_time");
        }
    }

    /**
     * Schedules an alarm with the specified interval and alarm name.
     */
    private void scheduleAlarm(Context context, PendingIntent pendingIntent, long interval, String alarmName) {
        // Returns 0 when the alarm has never run, which selects the first-run branch.
        long lastRunTime = getLastRunTime(alarmName);
        long now = System.currentTimeMillis();
        AlarmManager alarmManager = getAlarmManager(context);

        // Each branch uses the most exact wakeup call the API level offers, so the alarm still
        // fires in Doze on M and later.
        if (lastRunTime == 0) {
            // If it's the first time the alarm is running
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + interval, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, now + interval, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, now + interval, pendingIntent);
            }
        } else if ((lastRunTime + interval) > now) {
            // Sync interval has not passed, schedule with remaining time
            long adjustedTriggerTime = now + (lastRunTime + interval - now);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, adjustedTriggerTime, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, adjustedTriggerTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, adjustedTriggerTime, pendingIntent);
            }
        } else {
            // Interval passed, trigger immediate action
            StartAlarmReceiver startAlarmReceiver = new StartAlarmReceiver();
            if (alarmName.equalsIgnoreCase("init_discover_sync_alarm_scheduler_time")) {
                PreferenceStore settingsStore = ConfigurationHolder.getPreferences();
                // Without settings the discover handler cannot run, so the method returns before
                // saving the run time.
                if (settingsStore == null) {
                    return;
                }
                startAlarmReceiver.handleTwoClickAlarm(context, createIntent(context, 4455), settingsStore);
            } else if (alarmName.equalsIgnoreCase("init_fb_ad_revenue_alarm_scheduler_time")) {
                startAlarmReceiver.handleFbRevenueAlarm(context);
            }
        }

        // Stores the scheduling time as the last run time, even when the alarm was only set for
        // later.
        saveLastRunTime(alarmName, now);
    }

    /**
     * Saves the last run time for the alarm.
     */
    public void saveLastRunTime(String alarmName, long time) {
        ConfigurationHolder.getPreferences().putLong(alarmName, time);
    }

    /**
     * Retrieves the last run time for the alarm, 0 if it never ran.
     */
    public long getLastRunTime(String alarmName) {
        return ConfigurationHolder.getPreferences().getLong(alarmName, 0L);
    }

    /**
     * Gets the AlarmManager instance from the system services.
     */
    public AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Creates an intent for the StartAlarmReceiver.
     */
    public Intent createIntent(Context context, int requestCode) {
        // Intents must match in component, action and request code for isAlarmRegistered to find
        // the PendingIntent made here.
        Intent intent = new Intent(context, StartAlarmReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("MMS_CONFIG_SHOW_TWO_CLICK", isFeatureEnabled());
        intent.putExtra("request_code", requestCode);
        intent.putExtras(bundle);
        intent.setAction("com.zenrivio.admediation.scheduler.START_ACTION");
        return intent;
    }

    /**
     * Creates a PendingIntent for the intent.
     */
    public PendingIntent createPendingIntent(Context context, int requestCode, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    /**
     * Checks if an alarm is already registered for the given request code.
     */
    public boolean isAlarmRegistered(Context context, int requestCode, Intent intent) {
        int flags = PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags) != null;
    }
}
