/*
 * Reacts to one custom action only: it logs the receiving thread and opens the system usage-access
 * settings screen, where the user can grant the usage-stats permission.
 */
package com.zenrivio.batteryadvisor.ps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.zenrivio.debug.DebugLog;

public class LaunchUsageBroadcast extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("macfee.intent.lanuch_usage_permission"))
		{
			DebugLog.debug("useage_stat", "current thread="+Thread.currentThread().getName());
			DebugLog.debug("useage_stat", "Ps main Activity TYPE_USAGE_PERMISSION 2");
			context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
		}
	}

}
