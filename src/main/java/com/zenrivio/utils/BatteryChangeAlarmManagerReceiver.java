/*
 * Handles an alarm broadcast by logging it and asking the BatteryStatusManager singleton, obtained
 * with the application context, to report a battery change.
 */
package com.zenrivio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.debug.DebugLog;

/**
 * BroadcastReceiver for the intent registered by AlarmManager
 */
public class BatteryChangeAlarmManagerReceiver extends BroadcastReceiver{

	final String tag = "BatteryChangeAlarmManagerReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.debug(tag, "[AZ] BatteryChangeAlarmManagerReceiver");
		
		BatteryStatusManager.getInstance(context.getApplicationContext()).reportBatteryChange();
	}
}
