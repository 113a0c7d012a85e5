/*
 * Runs when the uninstall-feedback schedule fires. It stops the observer, which also disables it
 * and cancels this schedule, and then notifies the listener if one was given.
 */
package com.zenrivio.uninstall;

import android.content.Context;

import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.schedule.ScheduleReminder;

public class UnInstallFeedbackReminder implements ScheduleReminder {
	
	private static final long serialVersionUID = 8882113161422511442L;

	@Override
	public void fire(Context context, int window, ScheduleListener listener) {
		UnInstallUtils.stopObserver(context);
		
		if (null != listener) {
			listener.onFired();
		}
	}
}
