/*
 * Handles the daily regular-sync alarm set by Synchronizer2: it takes a wake lock and starts
 * RegularSyncSerice, which releases that lock.
 */
package com.zenrivio.residualfiles.synchronizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.residualfiles.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			Logger.info("AlarmReceiver", "onReceive: action " + intent.getAction());
			if (intent.getAction().equals("com.zenrivio.intent.regular_sync")) {
				// Acquired before startService so the device stays awake until the service runs.
				WakeLockHelper.acquire(context);

				Intent sync = new Intent(context, RegularSyncSerice.class);
				context.startService(sync);
			}
		}
	}
}
