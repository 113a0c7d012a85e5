package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;

import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.schedule.ScheduleTrigger;

/**
 * Trigger for the data schedule, spaced by the configured sync threshold in minutes.
 */
public class MinutesTrigger implements ScheduleTrigger {
	
	private static final long serialVersionUID = -5926296077102604764L;
	
	public MinutesTrigger() {
		super();
	}
	
	@Override
	public long nextTriggerTime(Context context, long now, long lastTriggerTime) {
		//sync data threshold in minutes
		int intervalMinutes =BaConfig.getSyncDataThreshold(context);
		//no threshold set, so never trigger
		if (intervalMinutes == Integer.MAX_VALUE){
			// Long.MAX_VALUE keeps the trigger from ever firing.
			return Long.MAX_VALUE;
		}
		else{
		    //Intervel time mills ,unit-mills
	    	long intervalMillis = intervalMinutes * 60 *1000;
	    	// For example, a 30-minute threshold gives now + 1800000.
	    	return now + intervalMillis;
		}
    }
}
