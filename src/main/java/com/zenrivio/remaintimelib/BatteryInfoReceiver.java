/*
 * Receives battery broadcasts and passes them on to the RemainTimeManager singleton. Each
 * ACTION_BATTERY_CHANGED intent becomes a BatteryRecord. The record is forwarded only when its
 * level, status or plug type differs from the last forwarded record, and it is written to
 * BatteryDbHelper only when the level differs. Low and okay broadcasts only switch the manager's
 * low-battery flag.
 */
package com.zenrivio.remaintimelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.remaintimelib.db.BatteryDbHelper;
import com.zenrivio.remaintimelib.db.BatteryRecord;

public class BatteryInfoReceiver extends BroadcastReceiver {

	private RemainTimeManager manager;
	private BatteryDbHelper statusStore;

	/**
	 * Static, so the comparison carries across receiver instances; it stays null until the first
	 * battery broadcast, which is forwarded but not saved.
	 */
	private static BatteryRecord lastStatus = null; 
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		
	    manager = RemainTimeManager.getInstance(context);
		statusStore = BatteryDbHelper.getInstance(context);
	  			
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)){
		    long elapsedTime = SystemClock.elapsedRealtime(); 
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

			DebugLog.debug(BatteryInfoReceiver.class.getSimpleName(), "elapsedTime: " + elapsedTime + "ms" + " - " + elapsedTime/1000/60 + "m" +
					"    level: " + level + "   Plug: " + plugged + "   Status: " + status);
			
			BatteryRecord record = new BatteryRecord();
			record.setLevel(level);
			record.setPlugged(plugged);
			record.setScale(scale);
			record.setStatus(status);
			record.setTime(elapsedTime);

			if (lastStatus != null) {

				// Scale and time are not compared, so a broadcast that differs only in those is
				// dropped.
				if (lastStatus.getLevel() != record.getLevel()
						|| lastStatus.getStatus() != record.getStatus() 
						|| lastStatus.getPlugged() != record.getPlugged()) {

					if (lastStatus.getLevel() != record.getLevel()) {
						// This case we only save battery level changed data. 
						statusStore.saveRecord(record);	
					}
					
					// A change in status or plug type alone also becomes the new comparison base,
					// even though nothing was saved for it.
					lastStatus = record;
					manager.updateStatus(record);
				}
				
			} else {
				lastStatus = record;
				manager.updateStatus(record);
			}
			
		} else if (Intent.ACTION_BATTERY_LOW.equals(action)) {

			manager.setLowBattery(true);
			
		} else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
			
			manager.setLowBattery(false);
			
		}
	}

}
