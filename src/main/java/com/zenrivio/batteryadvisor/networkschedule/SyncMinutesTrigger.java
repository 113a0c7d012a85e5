/*
 * Schedules the next sync reminder a fixed 300000 ms (5 × 60 × 1000) after now, ignoring
 * lastTriggerTime and any configured threshold.
 */
package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;

import com.zenrivio.schedule.ScheduleTrigger;

public class SyncMinutesTrigger implements ScheduleTrigger {
	
	private static final long serialVersionUID = 1L;
	
	public SyncMinutesTrigger() {
		super();
	}
	
	@Override
	public long nextTriggerTime(Context context, long now, long lastTriggerTime) {
		//Intervel time mills ,unit-mills 5mins
    	long intervalMillis = 5 * 60 *1000;
    	return now + intervalMillis;
    }
}
