/*
 * Times each message dispatched on the main thread by installing a Printer as the main Looper's
 * message logger. The printer logs the messages whose handling takes at least minHandleTime
 * milliseconds.
 */
package com.zenrivio.utils;

import android.os.Looper;
import android.util.Log;
import android.util.Printer;

import com.zenrivio.debug.DebugLog;

public class LooperMonitor {
	private static int startCount = 0;
	private static MessageLogPrinter messageLogger = new MessageLogPrinter();
	public static void start(long minHandleTime) {
		// The printer is installed only when startCount is zero; later calls keep the first
		// threshold and only log.
		if(startCount == 0) {
			startCount++;
			messageLogger.setMinHandleTime(minHandleTime);
			Looper.getMainLooper().setMessageLogging(messageLogger);
		} else {
			if(DebugLog.isLoggable("UIDebugUtil", Log.DEBUG)) {
				DebugLog.debug("UIDebugUtil", "already started log,ignore current minHandleTime,previous minHandleTime is:"+messageLogger.minHandleTime+",sCount is:"+startCount);
			}
		}
	}
	
	public static void stop() {
		// Removes the printer from the main Looper once startCount returns to zero.
		startCount--;
		if(startCount == 0) {
			Looper.getMainLooper().setMessageLogging(null);
		} else {
			if(DebugLog.isLoggable("UIDebugUtil", Log.DEBUG)) {
				DebugLog.debug("UIDebugUtil", "someone still uses the log,not stop,sCount is:"+startCount);
			}
		}
	}
	
	private static class MessageLogPrinter implements Printer {
		long minHandleTime;
		long dispatchStartTime = -1;
		String beginLog = null;
		public void setMinHandleTime(long minHandleTime) {
			this.minHandleTime = minHandleTime;
		}
		
		@Override
		public void println(String log) {
			if(log == null || log.trim().length() <= 0) {
				return;
			}
			// The Looper prints a line starting ">>>>> Dispatching to" before each message and
			// "<<<<< Finished to" after it. Pairing the two gives the handling time: a start at
			// 1000 ms and a finish at 1120 ms cost 120 ms, which is logged if minHandleTime is
			// 100.
			boolean isDispatchStart = log.startsWith(">>>>> Dispatching to");
			boolean isDispatchFinish = log.startsWith("<<<<< Finished to");
			boolean isChecked = isDispatchStart || isDispatchFinish;
			if(isChecked) {
				if(isDispatchStart) {
					dispatchStartTime = System.currentTimeMillis();
					beginLog = log;
				} else {
					// A finish line with no recorded start is logged as is.
					if(dispatchStartTime == -1) {
						if(DebugLog.isLoggable("UIDebugUtil", Log.DEBUG)) {
							DebugLog.debug("UIDebugUtil", log);
						}
					} else {
						long costTime = System.currentTimeMillis()-dispatchStartTime;
						if(costTime >= minHandleTime) {
							if(DebugLog.isLoggable("UIDebugUtil", Log.DEBUG)) {
								DebugLog.debug("UIDebugUtil", "costTime is:"+costTime+",begin log is:"+beginLog+",end log is:"+log);
							}
						}
						// Resets the state so that a later finish line cannot be paired with this
						// start.
						dispatchStartTime = -1;
						beginLog = null;
					}
				}
			} else {
				if(DebugLog.isLoggable("UIDebugUtil", Log.DEBUG)) {
					DebugLog.debug("UIDebugUtil", log);
				}
			}
		}
		
	}
	
}
