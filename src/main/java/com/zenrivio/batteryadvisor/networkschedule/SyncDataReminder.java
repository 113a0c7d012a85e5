/*
 * Runs when the sync schedule fires. SyncDataManager first cancels the sync schedule, then
 * setupDataSchedule switches off the saved network and starts the data schedule, so the two
 * schedules hand off to each other.
 */
package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.schedule.ScheduleReminder;

public class SyncDataReminder implements ScheduleReminder {
	
	private static final long serialVersionUID = -911976748107266265L;
	
	private int network_state = 3;
	
	@Override
	public void fire(Context context, int id, ScheduleListener listener) {
		DebugLog.debug("SyncDataRemminder", "----badebug----fire----");
		SyncDataManager manager = SyncDataManager.getInstance(context);
		manager.cancelSyncData();
	    manager.setupDataSchedule();
	}

}
