/*
 * Keeps an in-memory click counter and schedules a one-shot wake-up alarm that broadcasts
 * DEBUG_LOGGING_CLICK_TIMER_OVER once the stored clicks time span has passed.
 */
package com.ixsarix.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.wsstorage.StateManager;

public class ClickCounterUtils {
	/**
	 * Static and held only in memory, so the count starts again at 0 whenever the process
	 * restarts.
	 */
	private static int clickCount;

	static {
		clickCount = 0;
	}
	
	public ClickCounterUtils() {
		super();
	}
	
	public static int getClickCount() {
		return ClickCounterUtils.clickCount;
	}
	
	public static void incrementClickCount() {
		ClickCounterUtils.clickCount++;
	}
	
	private static void setAlarm(Context ctx, PendingIntent pendingIntent, long interval_ms) {
		AlarmManager mgr =
			(AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		
		// The third argument is an absolute wall-clock time, which RTC_WAKEUP expects, not a
		// delay.
		mgr.set(AlarmManager.RTC_WAKEUP, interval_ms, pendingIntent);		
	}
	
	public static void scheduleClickTimer(Context context) {
		StateManager stateManager = StateManager.getInstance(context);
		// The span is stored in seconds: 30 becomes 30000 ms, so nextRepeat falls 30 seconds after
		// now.
		long interval = stateManager.getClicksTimeSpan()  * 1000l;
		long nextRepeat = System.currentTimeMillis() + interval;
		
		if (DebugLog.isLoggable("DebugLoggingUtils", Log.DEBUG)) {
			DebugLog.debug("DebugLoggingUtils", "DL, check clicks count after = " + interval/1000l + " seconds");
		}
		
		Intent intent = QuaveVexIntents.DEBUG_LOGGING_CLICK_TIMER_OVER.createIntent(context);
		// The fixed request code 501 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
		// rescheduling replaces the pending alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 501, intent, PendingIntent.FLAG_UPDATE_CURRENT
		);

		setAlarm(context, pendingIntent, nextRepeat);
	}	
}
