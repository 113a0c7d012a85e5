/*
 * Routes alarm broadcasts to background sync work, but only once the EULA is accepted and
 * preferences are available. The "request_code" extra picks the branch. One code starts the
 * revenue sync service and re-arms its alarm. The other stores or reads the two-click flag and
 * starts the discover data sync when the remote config also allows two-click ads. Both reschedule
 * paths store 0 under a scheduler-time key and then ask a new AlarmScheduler to schedule again, so
 * each handled alarm arms the next one.
 */
package com.zenrivio.admediation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.admediation.AdManager;
import com.zenrivio.admediation.alarm.AlarmScheduler;
import com.zenrivio.admediation.service.DiscoverDataSynchService;
import com.zenrivio.admediation.service.FbAdRevenueSyncService;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.PreferenceStore;

public class StartAlarmReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(this.isEnabled()) {
            PreferenceStore configManager = ConfigurationHolder.getPreferences();
            if(configManager != null) {
                // A missing extra defaults to 1, which matches neither code, so such a broadcast
                // is ignored.
                int requestCode = intent.getIntExtra("request_code", 1);
                if(requestCode == 3344) {
                    this.handleFbRevenueAlarm(context);
                } else if(requestCode == 4455) {
                    this.handleTwoClickAlarm(context, intent, configManager);
                }

            }
        }
    }

    public boolean isEnabled() {
       return AdManager.isEulaAccepted();
    }

    public void handleFbRevenueAlarm(Context context) {
        Intent revenueIntent = new Intent(context, FbAdRevenueSyncService.class);
        context.startService(revenueIntent);
        this.scheduleFbRevenueAlarm(context);
    }

    public void handleTwoClickAlarm(Context context, Intent intent, PreferenceStore configManager) {

            boolean isShowTwoClick;
            // Extras on the intent take priority, and their flag is persisted so later alarms
            // without extras reuse it. With no extras the last persisted value is used, or false
            // if none was ever stored.
            Bundle extras = this.getExtras(intent);
            if(extras != null) {
                isShowTwoClick = extras.getBoolean("MMS_CONFIG_SHOW_TWO_CLICK");
                configManager.putBoolean("MMS_CONFIG_SHOW_TWO_CLICK", isShowTwoClick);
            } else {
                isShowTwoClick = configManager.getBoolean("MMS_CONFIG_SHOW_TWO_CLICK", false);
            }

            // Both the remote "show_two_click_ads" setting and the local flag must be true. For
            // example, remote true with local false skips the sync and also skips rescheduling the
            // discover alarm.
            boolean isTwoClickEnabled = ConfigurationHolder.getRepository().getBoolean("show_two_click_ads") && isShowTwoClick;

            if (isTwoClickEnabled) {
                this.startDiscoverSync(context);
            }

    }

    public Bundle getExtras(Intent intent) {
        return intent.getExtras();
    }

    public void startDiscoverSync(Context context) {
        // Holds this receiver's monitor while it decides between syncing now and deferring, and
        // while it rescheduling the alarm.
        synchronized(this) {
            if (this.isNetworkConnected(context)) {
                Intent synchIntent = new Intent(context, DiscoverDataSynchService.class);
                context.startService(synchIntent);

            } else {

                // Offline, the service is not started and a preference flag records that a
                // discover sync is still required. The alarm below is rescheduled in both cases.
                ConfigurationHolder.getPreferences().putBoolean("IS_DISCOVER_DATA_SYNCHING_REQUIRED", true);
            }

            this.scheduleDiscoverAlarm(context);
        }
    }

    public boolean isNetworkConnected(Context context) {
        return AdUtils.isNetworkAvailable(context);
    }

    public void scheduleDiscoverAlarm(Context context) {
        PreferenceStore configManager = ConfigurationHolder.getPreferences();
        configManager.putLong("init_discover_sync_alarm_scheduler_time", 0L);
        this.getAlarmScheduler().scheduleDiscoverSync(context);
    }

    public void scheduleFbRevenueAlarm(Context context) {
        PreferenceStore configManager = ConfigurationHolder.getPreferences();
        configManager.putLong("init_fb_ad_revenue_alarm_scheduler_time", 0L);
        this.getAlarmScheduler().scheduleFbRevenueSync(context);
    }

    public AlarmScheduler getAlarmScheduler() {
        // Returns a fresh scheduler on every call, and the method is public and non-final so it
        // can be overridden.
        return new AlarmScheduler();
    }
}
