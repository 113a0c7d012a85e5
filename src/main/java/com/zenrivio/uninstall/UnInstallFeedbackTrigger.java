/*
 * Schedule trigger that fires a fixed interval after the previous trigger time. For example, an
 * interval of 86400000 and a last trigger time of 1000 give a next time of 86401000.
 */
package com.zenrivio.uninstall;

import android.content.Context;

import com.zenrivio.schedule.ScheduleTrigger;

public class UnInstallFeedbackTrigger implements ScheduleTrigger{

	private static final long serialVersionUID = 1827803792902090920L;
	private long mInterval = 0;
	
	public UnInstallFeedbackTrigger(long interval) {
		mInterval = interval;
	}
	@Override
	public long nextTriggerTime(Context context, long lastTriggerTime, long totalTriggerCount) {
		return mInterval + lastTriggerTime;
	}

}
