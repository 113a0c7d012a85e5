/*
 * On each broadcast, starts DiscoverDataSynchService when a connection is available, and otherwise
 * records in the ad_prefs preferences that discover data still needs syncing. In both cases it
 * then starts ad syncing through AdSyncStarter.
 */
package com.zenrivio.admediation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenrivio.admediation.sync.AdSyncStarter;
import com.zenrivio.admediation.service.DiscoverDataSynchService;
import com.zenrivio.admediation.utils.ConnectivityChecker;

public class EventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (this) {
			ConnectivityChecker checker = new ConnectivityChecker();
			if (checker.hasConnectivity(context)) {
				Intent serviceIntent = new Intent(context,
						DiscoverDataSynchService.class);
				context.startService(serviceIntent);
			} else {
				// update the shared preference denoting that there is data to
				// be synched
				SharedPreferences.Editor editor = context.getSharedPreferences(
						"ad_prefs", 0).edit();
				editor.putBoolean(
						"IS_DISCOVER_DATA_SYNCHING_REQUIRED", true);
				// commit writes synchronously, so the pending-sync flag is stored before
				// AdSyncStarter runs.
				editor.commit();
			}
			AdSyncStarter starter = new AdSyncStarter();
			starter.start(context);
		}
	}
}
