/*
 * Gathers memory, battery, mobile-data, storage-usage and app-cache readings from other managers,
 * rates each on a 1–4 scale, and passes each reading with its rating to registered
 * DeviceStatusListeners. The single shared instance registers with RemainTimeManager and
 * ScreenStateMonitor when its first listener is added and unregisters when the last is removed.
 * Battery-time callbacks call updateAll only while the screen is on. updateAll runs the five
 * readings in a fixed order on a background thread, uses the updating flag so that only one
 * refresh runs at a time, and then fires StatusNotifier. getStatusColor turns a rating into a
 * colour resource.
 */
package com.zenrivio.batteryadvisor.status;

import android.content.Context;
import android.util.Log;

import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;
import com.zenrivio.batteryadvisor.mc.MemoryStatusManager.MemoryChangeListener;
import com.zenrivio.batteryadvisor.settings.AutoCleanConfig;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.storage.ExternalAppCacheScanner;
import com.zenrivio.cleaner.storage.InnerAppCacheScanner;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.data.manager.MobileDataManager;
import com.zenrivio.data.sdk.DataManagerUtils;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.monitor.ScreenStateMonitor;
import com.zenrivio.monitor.ScreenStateMonitor.ScreenListener;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.BatteryTimeListener;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.sc.utils.StorageHelper;
import com.zenrivio.sc.utils.StorageHelper.StorageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceStatusManager implements MemoryChangeListener, ScreenListener, BatteryTimeListener {

    /**
     * Both add and remove also lock this list, so the contains check, the add or remove, and the
     * size test happen as one step. The notify methods loop over a copy, so a listener can
     * unregister inside its own callback without breaking the loop.
     */
    private List<DeviceStatusListener> listeners = Collections
			.synchronizedList(new ArrayList<DeviceStatusListener>());
	private Context context;
	private static DeviceStatusManager instance;
	/**
	 * True from the moment a refresh is accepted until its steps end. It is only read or written
	 * while holding lock.
	 */
	private boolean updating = false;
	/**
	 * calculateDataUsage writes this field and dataTotal and dataLimit on the background thread,
	 * and updateDataLevel reads them right after.
	 */
	private int dataPercent = 0;
	private long dataTotal = 0;
	long dataLimit = 0;
	private Object lock = new Object();
	/**
	 * Starts true, so battery callbacks refresh before the first screen event arrives. Only
	 * onStateChanged changes it.
	 */
	private boolean screenOn = true;
	private DeviceStatusManager(Context context) {
		this.context = context;
	}

	/**
	 * Creates the instance on the first call. The context passed on later calls is ignored, so the
	 * first caller's context is kept.
	 */
	public static synchronized DeviceStatusManager getInstance(Context context) {

		if (instance == null) {
			instance = new DeviceStatusManager(context);
		}

		return instance;
	}

	/**
	 * Reads level, remaining time and charging status from RemainTimeManager, rates them with
	 * getStorageLevel, and passes all four values to the listeners.
	 */
	private void updateBattery() {
		int level = RemainTimeManager.getInstance(context).getBatteryLevel();
		long remainingtime = RemainTimeManager.getInstance(context)
				.getRemainingTime();
		int status = RemainTimeManager.getInstance(context).getBatteryStatus();
		int colorStatus = getStorageLevel(level, remainingtime, status);
		notifyBatteryStatus(colorStatus, level, remainingtime, status);
	}

	/**
	 * Rates the battery level. Status 2 gives 1. Below the auto-extend threshold gives 3, unless
	 * the threshold is Integer.MAX_VALUE, which turns that test off. Otherwise 50 or less gives 2
	 * and anything above gives 1. The time argument is not used. Example: level 30, threshold 40,
	 * status 1 gives 3; level 45 with the same threshold gives 2.
	 */
	public int getStorageLevel(int level, long time, int status) {
		int ret = 1;
		int extendLevel = BaConfig.getAutoExtendThreshold(context);
		// status 2 is charging, which always stays green
		if (2 != status) {
			if (extendLevel != Integer.MAX_VALUE
					&& level < extendLevel) {
				ret = 3;
			} else if (level <= 50) {
				ret = 2;
			}
		}

		return ret;
	}

	/**
	 * Turns available memory into a percent through MemoryCacheManager and rates it with
	 * getBatteryLevel. Listeners receive the raw available bytes and the total bytes.
	 */
	private void updateMemory() {

		long raw = ProcessKiller.getInstance(context).getAvailMem(context);
		int percent = MemoryCacheManager.getMemoryLevel(context, raw);
		int level = getBatteryLevel(percent);
		long rawMemTotal = ProcessKiller.getInstance(context).getTotalMem(
				context);

		if (DebugLog.isLoggable("StatusMgr", 0)) {
			DebugLog.debug("StatusMgr", "avilMem=" + raw + ";percent="
					+ percent + ";totalMem=" + rawMemTotal + ";color=" + level);
		}
        DebugLog.debug("landing_page", "StatusMgr onMemoryDataUpdate level=" + percent);
		notifyDataStatus(percent, raw, level, rawMemTotal);
	}

	/**
	 * Rates the memory percent. While the cool-down is unfinished it returns 4 whatever the
	 * percent. Otherwise up to 50 gives 1, above 50 up to the auto-clean threshold gives 2, and
	 * above the threshold gives 3. A threshold of Integer.MAX_VALUE makes every value above 50
	 * give 2. Example: threshold 80, percent 75 gives 2 and percent 85 gives 3.
	 */
	public int getBatteryLevel(int percent) {
		int ret = 1;
		if (!MemoryCacheManager.isCoolDownFinished(context)) {
			ret = 4;
		} else {
			int level = AutoCleanConfig.getAutoCleanMemoryThreshold(context);
			if (percent <= 50) {
				ret = 1;
			} else if ((level != Integer.MAX_VALUE && percent <= level)
					|| (level == Integer.MAX_VALUE)) {
				ret = 2;
			} else {
				ret = 3;
			}
		}

		return ret;
	}

	private void updateStorage() {
		updateStorageUsage();
	}

	private void updateCleanerStorage() {
		updateCleanerSize();
	}

	/**
	 * Rates the used-storage percent. The threshold test comes first, so a threshold below 50
	 * still gives 3. Otherwise above 50 gives 2 and anything else gives 1. Example: 60 with
	 * threshold 80 gives 2. The total argument is not used.
	 */
	public int getMemoryLevel(int percent, long total) {
		int ret = 1;
		if (percent > StorageSettings.getAutoCleanThreshold(context)) {
			ret = 3;
		} else if (percent > 50) {
			ret = 2;
		}

		return ret;
	}

	/**
	 * Converts bytes to whole megabytes by dividing by 1024 twice, which truncates, and compares
	 * them with the threshold. It only ever returns 1 or 3. Example: 220,200,960 bytes is 210 MB,
	 * so with a threshold of 200 it returns 3.
	 */
	public int getStorageSizeLevel(long total) {
		int ret = 1;
		int threshold = StorageSettings.getAppTempFileThreshold(context);
		long size = total/1024/1024;
		if (size > threshold){
			ret = 3;
		} else {
			ret = 1;
		}

		return ret;
	}
	
	private void updateDataUsage() {
		updateDataLevel();
	}

	/**
	 * Compares the data percent with the notify_threshold setting, which defaults to 70. A
	 * threshold of 0 turns the red rating off, leaving 2 above 50 and 1 otherwise. Example: 80
	 * with threshold 0 gives 2.
	 */
	public int getDataLevel(int percent, long total) {
		int ret = 1;
		int threshold =DataStorageSettings.getInt(context,
				"notify_threshold", 70);
		if (percent > threshold && threshold != 0) {
			ret = 3;
		} else if (percent > 50) {
			ret = 2;
		}

		return ret;
	}
	
	/**
	 * Ignores null and listeners already added. The two callbacks are registered only when the
	 * list goes from zero to one listener, so each is registered once.
	 */
	public void addListener(DeviceStatusListener listener) {
		if (listeners != null && listener != null) {
			synchronized (listeners) {
				if (!listeners.contains(listener)) {
					listeners.add(listener);
					// first item add callback listener
					if (listeners.size() == 1) {
						RemainTimeManager.getInstance(context)
								.registerCallback(this);
						ScreenStateMonitor screenMonitor = ScreenStateMonitor
								.getInstance(context);
						screenMonitor.addListener(this);
					}
				}
			}
		}
	}
	
	/**
	 * The callbacks are unregistered whenever the list is empty after the remove, including when
	 * the listener was never added. Exceptions are logged and not rethrown.
	 */
	public void removeListener(DeviceStatusListener listener) {
		try {
			if (listeners != null && listener != null) {
				synchronized (listeners) {
					listeners.remove(listener);
					// no item remove callback listener
					if (listeners.size() == 0) {
						RemainTimeManager.getInstance(context)
								.unregisterCallback(this);
						ScreenStateMonitor monitor = ScreenStateMonitor
								.getInstance(context);
						monitor.removeListener(this);
					}
	
				}
			}
		} catch (Exception e) {
            DebugLog.debugThrowable("StatusMgr", "unregisterColorStatusChangeListener", e);
		}
	}

	private void notifyBatteryStatus(int color, int percent,
			long time, int status) {
		// Looping over a copy lets a listener remove itself inside the callback.
		for (DeviceStatusListener listener : new ArrayList<DeviceStatusListener>(listeners)) {
			listener.onBatteryStatusChanged(color, percent, time, status);
		}
	}

	private void notifyDataStatus(int percent, long total,
			int color, long memTotal) {
		// Passes the rating first to onMemoryStatusChanged, ahead of the percent and byte counts,
		// so it differs from this method's parameter order.
		for (DeviceStatusListener listener : new ArrayList<DeviceStatusListener>(listeners)) {
			listener.onMemoryStatusChanged(color, percent, total, memTotal);
		}
	}
	
	/**
	 * Used bytes are total minus usable, turned into a percent by SizeFormatter. Listeners receive
	 * the usable bytes as the third argument.
	 */
	private void updateStorageUsage(){
		StorageInfo info = StorageHelper.getStorageInfo(context);
		int percent = SizeFormatter.toPercent(info.totalBytes - info.usableBytes, info.totalBytes);
		int color = getMemoryLevel(percent, info.usableBytes);		
		for (DeviceStatusListener listener : new ArrayList<DeviceStatusListener>(listeners)) {
			listener.onStorageStatusChanged(color, percent, info.usableBytes);
		}
	}

	/**
	 * Each scanner is created fresh and called in the order init, checkSpecifiedDirList(null),
	 * onScanEnd before its total is read. The external and internal totals are added together and
	 * rated as one sum.
	 */
	private void updateCleanerSize(){
		ExternalAppCacheScanner externalScanner = new ExternalAppCacheScanner();
		externalScanner.init(context);
		externalScanner.checkSpecifiedDirList(null);
		externalScanner.onScanEnd();
		long totalSize = externalScanner.getTotalSize();

		InnerAppCacheScanner inScanner = new InnerAppCacheScanner();
		inScanner.init(context);
		inScanner.checkSpecifiedDirList(null);
		inScanner.onScanEnd();
		totalSize += inScanner.getTotalSize();

		int color = getStorageSizeLevel(totalSize);
		for (DeviceStatusListener listener : new ArrayList<DeviceStatusListener>(listeners)) {
			listener.onStorageSizeChanged(color, totalSize);
		}
	}
	
	private void updateDataLevel(){
		// Must run first, because it refreshes the three data fields read below.
		calculateDataUsage();
		int color = getDataLevel(dataPercent, dataTotal);
		for (DeviceStatusListener listener : new ArrayList<DeviceStatusListener>(listeners)) {
			listener.onDataStatusChanged(color, dataPercent, dataTotal, dataLimit);
		}
	}
	
	/**
	 * Sums the daily mobile-data totals from the billing-cycle start (the start_day setting,
	 * default 1) through today. It sets dataPercent to the total times 100 divided by the
	 * monthly_bandwidth limit.
	 */
	private int calculateDataUsage() {
		long start = System.currentTimeMillis();
		int billDay = DataStorageSettings.getInt(context,
				"start_day", 1);
		String startDate1 = DataManagerUtils.getCycleDate(billDay);
		String endDate1 = DataManagerUtils.getToday();
		
		String startDate = DataManagerUtils.toIsoDate(startDate1);
		String endDate = DataManagerUtils.toIsoDate(endDate1);
		long one = System.currentTimeMillis();
		if (DebugLog.isLoggable("time_consuming", Log.DEBUG))
			DebugLog.debug("time_consuming", "data consume 1="+(one-start));
		// Daily usage list
		long[] mDailyTotalList = MobileDataManager.getInstance(context)
				.getTotalUsages(startDate, endDate);
		long two = System.currentTimeMillis();
		if (DebugLog.isLoggable("time_consuming", Log.DEBUG))
			DebugLog.debug("time_consuming", "data consume 2="+(two-one));

		if (DebugLog.isLoggable("DM", 0)) {
			DebugLog.debug("DM", "billDay=" + billDay + ";startDate1="
					+ startDate1 + ";endDate1=" + endDate1 + ";startDate="
					+ startDate + ";endDate=" + endDate);
		}
		// Reset before summing, because the field still holds the previous refresh's total.
		dataTotal = 0;
		for (int i = 0; i < mDailyTotalList.length; i++) {
			dataTotal += mDailyTotalList[i];
			if (DebugLog.isLoggable("DM", 0)) {
				DebugLog.debug("DM", "mDailyTotalList i=" + i + ";"
						+ mDailyTotalList[i]);
			}
		}

		dataLimit = DataStorageSettings.getLong(context,
				"monthly_bandwidth", -1L);
		if (DebugLog.isLoggable("DM", 0)) {
			DebugLog.debug("DM", "total=" + dataTotal + ";dataLimit="
					+ dataLimit + ";percent=" + (dataTotal * 100 / dataLimit));
		}
		// The division is on longs, so it truncates before rounding. Example: 999 used of a 1,000
		// limit gives 99. With the default limit of -1, any positive usage gives a negative
		// result, which the next lines clamp to 0.
		dataPercent = Math.round((dataTotal * 100 / dataLimit));
		if (dataPercent < 0) {
			dataPercent = 0;
		}
		long three = System.currentTimeMillis();
		if (DebugLog.isLoggable("time_consuming", Log.DEBUG))
			DebugLog.debug("time_consuming", "data consume 3="+(three-two));

		return dataPercent;
	}

	/**
	 * Each of the three battery-time callbacks runs a full refresh only while the screen is on,
	 * and passes a caller string naming the event.
	 */
	@Override
	public void onChargingTimeChanged(long time, int status) {
		if (screenOn) {
			updateAll("onCharging");
		}
	}

	@Override
	public void onRemainingTimeChanged(long time, int status) {
		if (screenOn) {
			updateAll("onDischarging");
		}
	}

	@Override
	public void onReset() {
		if (screenOn) {
			updateAll("onChargingCompleted");
		}
	}

	/**
	 * Notifies at once, without going through updateAll or checking the screen state, and rates
	 * the percent with getBatteryLevel.
	 */
	@Override
	public void onMemoryChanged(int percent, long total, long totalMem) {
		int level = getBatteryLevel(percent);
        DebugLog.debug("landing_page", "StatusMgr onMemoryDataUpdate level=" + percent);
		notifyDataStatus(percent, total, level, totalMem);
	}

	/**
	 * Returns without doing anything when the caller is null or empty. A call made while a refresh
	 * is already running is dropped, not queued, so rapid callbacks fold into the refresh that is
	 * running.
	 */
	public void updateAll(final String caller) {
        DebugLog.debug("landing_page", "StatusMgr update all");
		if (caller == null || caller.length() == 0) {
			return;
		}

		// Checking and setting the flag under one lock stops two callers from both starting a
		// refresh.
		synchronized (lock) {
			if (updating) {
				return;
			}

			updating = true;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				DebugLog.debug("Thread_detect", "StatusMgr updateAll caller="
						+  caller + "inner updateAll name="
						+ Thread.currentThread().getName() +";id="+ Thread.currentThread().getId());
				try {
				long one = System.currentTimeMillis();
				// The steps run one after another. If one throws, the later steps are skipped, and
				// because the exception leaves run(), StatusNotifier is not fired either.
				updateMemory();
				long two = System.currentTimeMillis();
				if (DebugLog.isLoggable("time_consuming", Log.DEBUG))
					DebugLog.debug("time_consuming", "get memory status time consum ="+(two-one));
				updateBattery();
				long three = System.currentTimeMillis();
				if (DebugLog.isLoggable("time_consuming", Log.DEBUG))
					DebugLog.debug("time_consuming", "get battery status time consum ="+(three-two));
				updateDataUsage();
				long four = System.currentTimeMillis();
				if (DebugLog.isLoggable("time_consuming", Log.DEBUG))
					DebugLog.debug("time_consuming", "get data status time consum ="+(four-three));
				updateStorage();
				long five = System.currentTimeMillis();
				if (DebugLog.isLoggable("time_consuming", Log.DEBUG))
					DebugLog.debug("time_consuming", "get storage status time consum ="+(five-four));
				updateCleanerStorage();
				} finally {
					// The flag is cleared before StatusNotifier fires, so a listener that calls
					// updateAll from its callback starts a new refresh. The flag is also cleared
					// when an update step throws.
					synchronized (lock) {
						updating = false;
					}
				}

				// Runs only when every step has finished, and runs outside the lock.
				StatusNotifier statusNotifier = StatusNotifier.getInstance(context);
				statusNotifier.updateStatus(5);
			}
		};
		// The scans and queries run on a background executor, not on the thread that called
		// updateAll.
		BackgroundExecutors.runInBackground(r);
	}

	@Override
	public void onStateChanged(boolean isScreenOn) {
		if (DebugLog.isLoggable("screen_on", Log.DEBUG)) {
			DebugLog.debug("screen_on", "screen on isScreenOn=" + isScreenOn);
		}
		if (DebugLog.isLoggable("call_oreder", Log.DEBUG)) {
			DebugLog.debug("call_oreder", "onScreenStateChanged time ="
					+ System.currentTimeMillis() + ";isScreenOn=" + isScreenOn);
		}
		// Only records the state. Turning the screen on does not start a refresh by itself.
		screenOn = isScreenOn;
	}

	/**
	 * Maps a rating to a colour: 2 orange, 4 blue, 3 red, and 1 or any other value green. For any
	 * rating except 1, logictype 11 can override the colour. Example: colortype 3 with logictype
	 * 11 while the cool-down runs gives blue.
	 */
	public int getStatusColor(int colortype, int logictype) {
		int color = R.color.status_green;
		boolean max = true;
		switch (colortype) {
			case 2:
				color = R.color.status_orange;
				break;
			case 4:
				color = R.color.status_blue;
				break;
			case 1:
			    max = false;
				color = R.color.status_green;
				break;
			case 3:
				color = R.color.status_red;
				break;
			default:
				break;
		}
		// memory (type 11) shows blue while the cool-down is still running
		if (max) {
			switch (logictype) {
				case 11:
					if (!MemoryCacheManager.isCoolDownFinished(context)) {
						color = R.color.status_blue;
					}
					break;
				default:
					break;
			}
		}

		return color;
	}

	/**
	 * Every callback except onMemoryStatusChanged comes from the updateAll background thread.
	 * onMemoryStatusChanged also comes from onMemoryChanged, on that caller's thread. The status
	 * argument is the 1–4 rating, and onDataStatusChanged's last argument carries dataLimit.
	 */
	public interface DeviceStatusListener {
		public void onStorageStatusChanged(int status, int percent, long total);

		public void onMemoryStatusChanged(int status, int percent,
                                          long total ,long memTotal);

		public void onBatteryStatusChanged(int status, int percent, long remainingtime,
                                           int batStatus);

		public void onStorageSizeChanged(int status, long total);

		public void onDataStatusChanged(int status, int percent, long total, long dataTotal);

	}
}
