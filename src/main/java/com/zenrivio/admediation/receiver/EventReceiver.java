package com.zenrivio.admediation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenrivio.admediation.alarm.AlarmScheduler;
import com.zenrivio.admediation.service.DiscoverDataSynchService;
import com.zenrivio.admediation.utils.AdUtils;

/**
 * Starts a sync right away when there is connectivity; otherwise it sets the flag that
 * AdManager.initialize reads (ConfigurationHolder's preferences) so the sync is still owed later.
 * The alarms are armed in both cases.
 */
public class EventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (this) {
			if (AdUtils.isNetworkAvailable(context)) {
				Intent serviceIntent = new Intent(context,
						DiscoverDataSynchService.class);
				context.startService(serviceIntent);
			} else {
				// update the shared preference denoting that there is data to
				// be synched
				SharedPreferences.Editor editor = context.getSharedPreferences(
						"MONETIZATION_PREFERENCES", 0).edit();
				editor.putBoolean(
						"IS_DISCOVER_DATA_SYNCHING_REQUIRED", true);
				// commit() writes synchronously, so the flag is stored before onReceive returns.
				editor.commit();
			}
			AlarmScheduler starter = new AlarmScheduler();
			starter.scheduleAlarms(context);
		}
	}
}
