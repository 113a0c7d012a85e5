/*
 * Lazily creates one process-wide manager that wraps a TrafficMonitor, forwards listener and
 * start/stop calls to it, and answers per-app and daily total usage queries through
 * DataUsageReporter. init must complete before listeners or start take effect: it moves state from
 * 0 through 1 to 2 under STATE_LOCK, creating the monitor outside the lock, and callers arriving
 * while another thread is in state 1 block until it reaches 2. Feature availability is recomputed
 * from storage settings and network on each check, so addListener and start are skipped when it is
 * off, while removeListener and stop need only prior initialization.
 */
package com.zenrivio.data.manager;

import android.content.Context;

import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.data.sdk.DataManagerUtils;
import com.zenrivio.data.sdk.DataUsageReporter;
import com.zenrivio.data.sdk.TrafficMonitor;
import com.zenrivio.data.sdk.UsageListener;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class MobileDataManager {
	/**
	 * INSTANCE_LOCK guards the singleton; STATE_LOCK guards state transitions and is the monitor
	 * init waits on.
	 */
	private static Object INSTANCE_LOCK = new Object();
	private static Object STATE_LOCK = new Object();
	private static MobileDataManager instance = null;
	private Context appContext = null;
	// 0 = not initialized, 1 = initializing, 2 = initialized
	private volatile int state = 0;
	/**
	 * Set once by init before state becomes 2; null until then.
	 */
	private volatile TrafficMonitor dataSdk;
	private boolean featureAvailable;

	private MobileDataManager(Context context) {
		// Only the application context is kept, so the singleton does not hold on to an Activity.
		appContext = context.getApplicationContext();
	}

	public static MobileDataManager getInstance(Context context) {
		synchronized (INSTANCE_LOCK) {
			// A null context on the first call returns null without creating the instance; once
			// created, later calls return it whatever context they pass.
			if (null == instance) {
				if (null == context)
					return null;
				instance = new MobileDataManager(context);
				DebugLog.info("MobileDataMgr", "New DeviceScanMgrImpl instance");
			}
			return instance;
		}
	}

	public boolean isFeatureAvailable() {
		// The field is overwritten on every call, so it only records the latest check.
		featureAvailable = DataStorageSettings.isEnabled(appContext) && SystemUtils.hasNetwork(appContext);		
		DebugLog.debug("MobileDataMgr", "isFeatureAvailable: " + featureAvailable);
		return featureAvailable;
	}
	
	public void addListener(UsageListener listener) {
		if (isReady()) {
			dataSdk.addListener(listener);
		}
	}

	public void removeListener(UsageListener listener) {
		// Only initialization is checked, so listeners can be removed even after the feature
		// becomes unavailable.
		if (isInitialized()) {
			dataSdk.removeListener(listener);
		}
	}

	public boolean isInitialized() {
		return state == 2;
	}

	public void init() {
		if (!isFeatureAvailable()) {
			return;
		}
		synchronized (STATE_LOCK) {
			// Java matches case 0 by value regardless of position, so default only handles state
			// 1: another thread is initializing and this one waits for its notifyAll.
			switch (state) {
			case 2:
				return;
			default:
				while (2 != state) {
					try {
						STATE_LOCK.wait();
					} catch (InterruptedException exp) {
						// Restores the interrupt flag and returns before initialization has
						// finished.
						Thread.currentThread().interrupt();
						return;
					}
				}
				return;
			case 0:
				state = 1;
				break;
			}
		}
		// The monitor is obtained outside the lock; state 1 keeps other callers waiting meanwhile.
		dataSdk = TrafficMonitor.getInstance(appContext);
		DebugLog.debug("MobileDataMgr", "Mobile data manager initialized.");
		synchronized (STATE_LOCK) {
			state = 2;
			// Wakes every thread blocked in the wait loop above.
			STATE_LOCK.notifyAll();
		}
	}

	public void start() {		
		if (isReady()) {
			dataSdk.start();
		}
	}

	public void stop() {
		if (isInitialized()) {
			dataSdk.stop();
		}
	}
	
	public AppUsageInfo getUsageInfo(String appId, String startDate, String endDate) {
		AppUsageInfo currentAppInfo = null;
		try {
			currentAppInfo = DataUsageReporter.getUsageForApp(appContext, appId, startDate,
					endDate);
		} catch (Exception e) {
			// Failures are logged and the method returns null.
			DebugLog.infoThrowable("MobileDataMgr", e.getMessage(), e);
		}
		return currentAppInfo;
	}

	public List<AppUsageInfo> getUsageInfoList(String startDate, String endDate) {
		List<AppUsageInfo> appList = null;
		try {
			appList = DataUsageReporter.getUsageForAll(appContext, startDate, endDate);
		} catch (Exception e) {
			DebugLog.infoThrowable("MobileDataMgr", e.getMessage(), e);
			// On failure an empty list is returned instead of null.
			appList = new ArrayList<AppUsageInfo>();
		} 
		return appList;
	}
	
	public long[] getTotalUsages(String startDate, String endDate) {
		String [] dateList = DataManagerUtils.getDateRange(startDate, endDate);
		// One slot per date from getDateRange; for example a three-day range gives three totals,
		// each queried with the same day as start and end.
		long[] totalUsage = new long[dateList.length];
        try {
        	for(int i=0; i<dateList.length; i++){
	            AppUsageInfo currentAppInfo = DataUsageReporter.getUsageForApp(appContext, 
	            		"Total", 
	            		dateList[i], dateList[i]);
	            // Days with no record stay 0.
	            if(currentAppInfo != null){
	            	totalUsage[i] = currentAppInfo.totalUsage;
	            }
        	}
        } catch (Exception e) {
            // An exception ends the loop; that day and later days stay 0 while earlier ones keep
            // their values.
            DebugLog.infoThrowable("MobileDataMgr", e.getMessage(), e);
        }
        return totalUsage;
	}

	private boolean isReady() {

		// Both conditions are re-evaluated on every call, so the network and settings are checked
		// each time.
		return isFeatureAvailable() && isInitialized();
	}

}
