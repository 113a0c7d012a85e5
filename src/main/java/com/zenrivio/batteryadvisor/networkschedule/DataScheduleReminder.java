/*
 * Runs when the data schedule fires. SyncDataManager cancels the data schedule and restores the
 * saved network toggles, then sets the sync schedule up again if the threshold and network state
 * allow it.
 */
package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.schedule.ScheduleReminder;

public class DataScheduleReminder implements ScheduleReminder {
	private static final long serialVersionUID = -9120178986667027666L;

	@Override
	public void fire(Context context, int id, ScheduleListener listener) {
		DebugLog.debug("DataScheduleReminder", "----badebug----fire----");
		SyncDataManager manager = SyncDataManager.getInstance(context);
		manager.cancelDataSchedule();
	    manager.setupSyncData();
	}

}
