/*
 * Timer task that on each run asks the TrafficMonitor singleton to post a snapshot event with
 * false as its argument, logging the run time first when debug logging is enabled.
 */
package com.zenrivio.data.usage;

import android.content.Context;
import android.util.Log;

import com.zenrivio.data.sdk.DateFormatUtils;
import com.zenrivio.data.sdk.TrafficMonitor;
import com.zenrivio.debug.DebugLog;

import java.util.TimerTask;

public class UsageTimerTask extends TimerTask {
    private static final String tag = UsageTimerTask.class.getSimpleName();
    
    private Context appContext;

	public UsageTimerTask(Context context) {
		// Keeping the application context avoids holding a shorter-lived caller context for as
		// long as the timer runs.
		appContext = context.getApplicationContext();
	}
	
	@Override
	public void run() {
	    if (DebugLog.isLoggable(tag, Log.DEBUG)) {
	        String snapshotTime = DateFormatUtils.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
	        DebugLog.debug(tag, "DmTimerTask is excuting run(...) at " + snapshotTime);
	    }
	    
	    TrafficMonitor.getInstance(appContext).postSnapshotEvent(false);
	}
}
