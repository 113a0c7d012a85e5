/*
 * Keeps an ongoing status notification with memory, battery, storage and data-usage areas plus a
 * boost button, and tracks when each area entered its alert state. A single instance takes initial
 * readings in its constructor. Once started, it registers as a DeviceStatusManager listener whose
 * callbacks replace the cached status objects and drop an "update" token into a one-slot queue. A
 * background thread redraws the notification and the quick-boost notice once at launch and again
 * after each token. Per-area noticed flags, analytics flags and elapsedRealtime stamps live in the
 * "pref_notification" SharedPreferences file and decide whether an area shows its alert icon.
 */
package com.zenrivio.batteryadvisor.alerts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenrivio.batteryadvisor.activity.MainActivity;
import com.zenrivio.batteryadvisor.activity.SubPaneActivity;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.mc.MCMainActivity;
import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;
import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.data.manager.MobileDataManager;
import com.zenrivio.data.sdk.DataManagerUtils;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.sc.utils.StorageHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Every listener callback and onPreferenceChanged only swap in data and call requestUpdate; all
 * drawing happens on NotificationUpdateThread.
 */
public class BatteryNotifier implements DeviceStatusManager.DeviceStatusListener{
	/**
	 * Preference file shared by the noticed flags, analytics flags and time stamps below; every
	 * access here opens it with MODE_PRIVATE.
	 */
	private static final String PREFERENCE_FILE_NAME = "pref_notification"; 
	/**
	 * Per-area noticed flags. A true flag keeps isNoticeable false for that area until the area's
	 * view update clears it, which happens when the threshold is no longer reached.
	 */
	private static final String MEMORY_KEY = "memory_noticed";
	private static final String BATTERY_KEY = "battery_noticed";
	private static final String STORAGE_KEY = "storage_noticed";
	private static final String DATA_KEY = "data_noticed";
	/**
	 * Stamps hold SystemClock.elapsedRealtime() from the moment an area first reached its
	 * threshold. A value of 0 means no stamp, and hasStamp, isTimedOut and resetTimeout all read 0
	 * that way.
	 */
	private static final String STAMP_MEMORY_KEY = "stamp_of_memory";
	private static final String STAMP_BATTERY_KEY = "stamp_of_battery";
	private static final String STAMP_STORAGE_KEY = "stamp_of_storage";
	private static final String STAMP_DATA_KEY = "stamp_of_data";
	private static final String STAMP_CACHE_KEY = "stamp_of_cache";
	/**
	 * Per-area analytics flags, cleared through setGaFlag when an area drops below its threshold.
	 */
	private static final String GA_FLAG_MEMORY_KEY = "ga_flag_memory";
	private static final String GA_FLAG_BATTERY_KEY = "ga_flag_battery";
	private static final String GA_FLAG_STORAGE_KEY = "ga_flag_storage";
	private static final String GA_FLAG_DATA_KEY = "ga_flag_data";
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms. This is how long an area stays noticeable after its stamp is
	 * set, as measured by isTimedOut.
	 */
	private static final long NOTICE_TIMEOUT = 30 * 60 * 1000; // in ms
	private static final String TAG_NOTIFICATION = "PSNotificationUtils";

	/**
	 * Area ids used as switch keys by the flag, stamp and icon helpers. NOTICE_CACHE has a stamp
	 * but no noticed flag. NOTICE_BOOST and NOTICE_MAIN_ACTIVITY only pick analytics labels in
	 * reportNotificationClick.
	 */
	private static final int NOTICE_MEMORY = 1;
	private static final int NOTICE_BATTERY = 2;
	private static final int NOTICE_STORAGE = 3;
	private static final int NOTICE_CACHE = 4;
	private static final int NOTICE_DATA = 5;
	private static final int NOTICE_BOOST = 6;
	private static final int NOTICE_MAIN_ACTIVITY = 7;
	
	/**
	 * Volatile, so the double-checked locking in getInstance cannot publish a partly built
	 * instance to another thread.
	 */
	private static volatile BatteryNotifier instance = null;
	
	private Context mContext;
	private boolean started = false;
	private boolean notifyEnabled = true;
	/**
	 * Latest readings, replaced as whole objects by the listener callbacks and read by the update
	 * thread. The constructor fills all four, so they start non-null.
	 */
	private MemoryStatus memoryStatus;
	private Sample batteryStatus;
	private Metric storageStatus;
	private long cacheSize = 0;
	/**
	 * Color level of the cache reading from onStorageSizeChanged. A value of 3 here is enough on
	 * its own to put the storage area over its threshold.
	 */
	private int cacheColor = 0;
	private Reading dataStatus;
	/**
	 * The byte total of the mobile-data usages summed in the constructor, and the monthly quota it
	 * is divided by. Neither field is written again after construction.
	 */
	private long totalUsed = 0;
	private long totalQuota = 0;

	/**
	 * Built on the first screen-on redraw and then reused, so each redraw overwrites the same
	 * views before they are handed to a new builder.
	 */
	private RemoteViews remoteViews = null;
	/**
	 * Capacity-one queue created on the first start. requestUpdate adds a token only when the
	 * queue is empty, so a burst of changes collapses into one pending redraw.
	 */
	LinkedBlockingQueue<String> updateQueue;

	
	private BatteryNotifier(Context context) {
		if (context != null) {
			// Keeping the application context lets the singleton outlive whichever component
			// passed the context in.
			mContext = context.getApplicationContext();
		}
		
		// Initial snapshots are built here so the thread's first redraw has values before any
		// listener callback arrives.
		notifyEnabled = BaConfig.isStickyNotification(mContext);
		long memAvail = ProcessKiller.getInstance(mContext).getAvailMem(mContext);
		int memUsed = ProcessKiller.getInstance(mContext).getMemoryPercent();
		int memColor = DeviceStatusManager.getInstance(mContext)
				.getBatteryLevel(memUsed);
		memoryStatus = new MemoryStatus(memUsed,	memAvail, memColor);

		int batLevel = RemainTimeManager.getInstance(mContext)
				.getBatteryLevel();
		long remainTime = RemainTimeManager.getInstance(mContext)
				.getRemainingTime();
		int batteryStats = RemainTimeManager.getInstance(mContext)
				.getBatteryStatus();
		int batColor = DeviceStatusManager.getInstance(mContext)
				.getStorageLevel(batLevel, remainTime, batteryStats);
		batteryStatus = new Sample(batteryStats, batColor,	batLevel, remainTime);

		// The storage percent is used bytes (total minus usable) over total bytes. The usable byte
		// count is what goes into the size slot of the storage reading and is shown as the label.
		long storageSize = StorageHelper.getStorageInfo(mContext).usableBytes;
		int storagePercent = SizeFormatter
				.toPercent(StorageHelper.getStorageInfo(mContext).totalBytes
						- StorageHelper.getStorageInfo(mContext).usableBytes,
						StorageHelper.getStorageInfo(mContext).totalBytes);
		int storageColor = DeviceStatusManager
				.getInstance(mContext).getMemoryLevel(storagePercent,
						storageSize);
		storageStatus = new Metric(storagePercent,
				storageSize, storageColor);
		
		// The data window runs from the cycle date derived from the stored "start_day" (default 1)
		// up to today, with both ends as ISO date strings.
		String start = DataManagerUtils.toIsoDate(DataManagerUtils
				.getCycleDate(DataStorageSettings.getInt(mContext,
						"start_day", 1)));
		String end = DataManagerUtils.toIsoDate(DataManagerUtils
				.getToday());
		// The quota is read only here, so a later change to the monthly bandwidth setting does not
		// reach this instance.
		totalQuota = DataStorageSettings.getMonthlyBandwidth(mContext);
		totalUsed = 0;
		// Every element returned for the window is added into totalUsed; an empty array leaves it
		// at 0.
		long[] accumUsage = MobileDataManager.getInstance(
				mContext).getTotalUsages(start, end);
		for (int i = 0; i < accumUsage.length; i++) {
			totalUsed += accumUsage[i];
		}
		// Long division runs before rounding, so the percent is truncated. For example, 1,999 used
		// of a 2,000 quota gives 199,900 / 2,000 = 99, not 100.
		int dataPercent = Math
				.round(totalUsed * 100 / totalQuota);
		int dataColor = DeviceStatusManager
				.getInstance(mContext).getDataLevel(dataPercent,
						totalUsed);
		dataStatus = new Reading(dataColor, dataPercent,
				totalUsed);
	}
	
	/**
	 * The unlocked check skips the monitor once the instance exists, and the second check inside
	 * the lock stops two racing callers from each building one. The first caller's context is the
	 * one kept; later contexts are ignored.
	 */
	public static BatteryNotifier getInstance(Context context) {
	    if (instance == null) {
	        synchronized (BatteryNotifier.class) {
	            if (instance == null) {
	                instance = new BatteryNotifier(context);
	            }
	        }
	    }
	    return instance;
	}

	/**
	 * Locks on the instance, so getInstance must have run first. The thread and queue are created
	 * only on the first start; a later start reuses them and requests a redraw.
	 */
	public void start() {
		synchronized (instance){
			if (!started) {
				DeviceStatusManager.getInstance(mContext).addListener(this);	
				// Runs before started is set, restarting the 30-minute window of every area that
				// already has a stamp.
				resetTimeout();
				started = true;
				// The thread redraws once as soon as it starts, so only a restart needs an
				// explicit request.
				if (updateQueue == null) {
					updateQueue = new LinkedBlockingQueue<String>(1);
					NotificationUpdateThread updateThread = new NotificationUpdateThread();
					updateThread.start();
				} else {
					requestUpdate(mContext);
				}
			}
		}
	}

	/**
	 * Unregisters the listener but leaves the update thread and queue alive. requestUpdate still
	 * queues redraws, and a later start re-registers without creating another thread.
	 */
	public void stop() {
		synchronized (instance){
			if (started) {
				DeviceStatusManager.getInstance(mContext).removeListener(this);
				started = false;
			}
		}
	}
	
	/**
	 * Writes one area's noticed flag. NOTICE_CACHE and unknown types fall through the switch, so
	 * only an empty commit runs.
	 */
	public void setNoticedFlag(int type, boolean noticed) {
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
	
		switch(type){
			case NOTICE_MEMORY:
				editor.putBoolean(MEMORY_KEY, noticed);
				break;
			case NOTICE_BATTERY:
				editor.putBoolean(BATTERY_KEY, noticed);
				break;
			case NOTICE_STORAGE:
				editor.putBoolean(STORAGE_KEY, noticed);
				break;
			case NOTICE_DATA:
				editor.putBoolean(DATA_KEY, noticed);
				break;
		}
	
		editor.commit();
	}
	
	/**
	 * Sets all four noticed flags in a single commit; no cache flag exists to set.
	 */
	public void setAllNoticed(boolean noticed){
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putBoolean(MEMORY_KEY, noticed);
		editor.putBoolean(BATTERY_KEY, noticed);
		editor.putBoolean(STORAGE_KEY, noticed);
		editor.putBoolean(DATA_KEY, noticed);

		editor.commit();
	}

	/**
	 * Same switch as setNoticedFlag, but over the analytics keys; callers in this class always
	 * pass false.
	 */
	private void setGaFlag(int type, boolean noticed) {
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
	
		switch(type){
			case NOTICE_MEMORY:
				editor.putBoolean(GA_FLAG_MEMORY_KEY, noticed);
				break;
			case NOTICE_BATTERY:
				editor.putBoolean(GA_FLAG_BATTERY_KEY, noticed);
				break;
			case NOTICE_STORAGE:
				editor.putBoolean(GA_FLAG_STORAGE_KEY, noticed);
				break;
			case NOTICE_DATA:
				editor.putBoolean(GA_FLAG_DATA_KEY, noticed);
				break;
		}
	
		editor.commit();
	}

	/**
	 * Missing keys read as false, so an area that was never marked counts as not yet noticed.
	 * NOTICE_CACHE and unknown types always return false.
	 */
	private boolean isNoticed(int type) {
		boolean noticed = false;
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	
		switch(type){
			case NOTICE_MEMORY:
				noticed = preferences.getBoolean(MEMORY_KEY, false);
				break;
			case NOTICE_BATTERY:
				noticed = preferences.getBoolean(BATTERY_KEY, false);
				break;
			case NOTICE_STORAGE:
				noticed = preferences.getBoolean(STORAGE_KEY, false);
				break;
			case NOTICE_DATA:
				noticed = preferences.getBoolean(DATA_KEY, false);
				break;
		}
	
		if (DebugLog.isLoggable(TAG_NOTIFICATION, Log.DEBUG)) {
			if(noticed) {
				DebugLog.debug(TAG_NOTIFICATION, "Type = " + type + ",  already notied!");
			}
		}
		
		return noticed;
	}
	
	/**
	 * Stops at the first noticeable area, so later areas are not evaluated; the result chooses the
	 * red logo in updateNotification.
	 */
	private boolean isAnyNoticeable(){
		return (isNoticeable(NOTICE_MEMORY) 
				|| isNoticeable(NOTICE_BATTERY) 
				|| isNoticeable(NOTICE_STORAGE)
				|| isNoticeable(NOTICE_DATA));
	}
	
	/**
	 * Only stamps that are already non-zero move to now; zero stamps stay zero, so an area below
	 * its threshold is not armed. For example, a battery stamp of 500,000 and a memory stamp of 0
	 * become now and 0.
	 */
	private void resetTimeout(){
		long now = SystemClock.elapsedRealtime();
		
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
	
		if(0 != preferences.getLong(STAMP_BATTERY_KEY, 0)) {
			editor.putLong(STAMP_BATTERY_KEY, now);
		}
		
		if(0 != preferences.getLong(STAMP_MEMORY_KEY, 0)) {
			editor.putLong(STAMP_MEMORY_KEY, now);
		}
		
		if(0 != preferences.getLong(STAMP_STORAGE_KEY, 0)) {
			editor.putLong(STAMP_STORAGE_KEY, now);
		}
		
		if(0 != preferences.getLong(STAMP_CACHE_KEY, 0)) {
			editor.putLong(STAMP_CACHE_KEY, now);
		}
		
		if(0 != preferences.getLong(STAMP_DATA_KEY, 0)) {
			editor.putLong(STAMP_DATA_KEY, now);
		}
		
		editor.commit();
		
		DebugLog.debug(TAG_NOTIFICATION, "Reset Timeout.");		
	}

	/**
	 * An area is timed out once its stamp is at least NOTICE_TIMEOUT old. For example, stamp
	 * 1,000,000 and now 2,800,000 differ by 1,800,000, which times out. A zero stamp never times
	 * out.
	 */
	private boolean isTimedOut(int type){
		boolean timeOut = false;
		long now = SystemClock.elapsedRealtime();
		long timeStamp = 0;
	
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
	
		switch(type){
			case NOTICE_MEMORY:
				timeStamp = preferences.getLong(STAMP_MEMORY_KEY, 0);
				break;
			case NOTICE_BATTERY:
				timeStamp = preferences.getLong(STAMP_BATTERY_KEY, 0);
				break;
			case NOTICE_STORAGE:
				timeStamp = preferences.getLong(STAMP_STORAGE_KEY, 0);
				break;
			case NOTICE_CACHE:
				timeStamp = preferences.getLong(STAMP_CACHE_KEY, 0);
				break;
			case NOTICE_DATA:
				timeStamp = preferences.getLong(STAMP_DATA_KEY, 0);
				break;
		}
		
		// While the memory cooldown is unfinished, memory reports not timed out whatever its stamp
		// says, so it can stay noticeable past 30 minutes.
		if(type == NOTICE_MEMORY) {
			if (!MemoryCacheManager.isCoolDownFinished(mContext)) {
				return timeOut;
			}
		}

		if(0 != timeStamp) {
			if(now - timeStamp >= NOTICE_TIMEOUT) {
				if (DebugLog.isLoggable(TAG_NOTIFICATION, Log.DEBUG)) {
					DebugLog.debug(TAG_NOTIFICATION, "Type = " + type + ",  is timeout!");
				}
				timeOut = true;
			}
		}
		
		return timeOut;
	}
	
	/**
	 * The view updates use this so the stamp and the shown event are set only on the first redraw
	 * above the threshold, not on every redraw.
	 */
	private boolean hasStamp(int type){
		boolean has = false;
		long timeStamp = 0;
		
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		
		switch(type){
		case NOTICE_MEMORY:
			timeStamp = preferences.getLong(STAMP_MEMORY_KEY, 0);
			break;
		case NOTICE_BATTERY:
			timeStamp = preferences.getLong(STAMP_BATTERY_KEY, 0);
			break;
		case NOTICE_STORAGE:
			timeStamp = preferences.getLong(STAMP_STORAGE_KEY, 0);
			break;
		case NOTICE_CACHE:
			timeStamp = preferences.getLong(STAMP_CACHE_KEY, 0);
			break;
		case NOTICE_DATA:
			timeStamp = preferences.getLong(STAMP_DATA_KEY, 0);
			break;
		}

		if(0 != timeStamp){
			has = true;
		}
		
		return has;
	}

	/**
	 * Writing 0 is how the view updates clear a stamp. Unknown types write nothing, but the commit
	 * still runs.
	 */
	private void setStamp(int type, long stamp){
		SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		switch(type){
		case NOTICE_MEMORY:
			editor.putLong(STAMP_MEMORY_KEY, stamp);
			break;
		case NOTICE_BATTERY:
			editor.putLong(STAMP_BATTERY_KEY, stamp);
			break;
		case NOTICE_STORAGE:
			editor.putLong(STAMP_STORAGE_KEY, stamp);
			break;
		case NOTICE_CACHE:
			editor.putLong(STAMP_CACHE_KEY, stamp);
			break;
		case NOTICE_DATA:
			editor.putLong(STAMP_DATA_KEY, stamp);
			break;
		}
		
		editor.commit();		
	}
	
	/**
	 * Every area needs color 3 to count. Battery also never counts while its status is 2, and
	 * storage counts when either its own color or cacheColor is 3. NOTICE_CACHE and any other type
	 * hit the default and return false.
	 */
	public boolean isThresholdReached(int type){
		boolean reached = true;
		
		switch(type){
		case NOTICE_MEMORY:
			if(null == memoryStatus || 3 != memoryStatus.getColor()){
				reached = false;
			}
			break;
		case NOTICE_BATTERY:
			if(null == batteryStatus || 2 == batteryStatus.getStatus() || 3 != batteryStatus.getColor()){
				reached = false;
			}
			break;
		case NOTICE_STORAGE:
			// Both conditions must fail to clear reached, so a storage color other than 3 combined
			// with cacheColor 3 still reaches the threshold.
			if((null == storageStatus || 3 != storageStatus.getColor()) && 3 != cacheColor){
				reached = false;
			}
			break;
		case NOTICE_DATA:
			if(null == dataStatus || 3 != dataStatus.getColor()){
				reached = false;
			}
			break;
		default:
			reached = false;
		}
		
		if (DebugLog.isLoggable(TAG_NOTIFICATION, Log.DEBUG)) {
			if(reached) {
				DebugLog.debug(TAG_NOTIFICATION, "Type = " + type + ",  Threshold is reached.");
			}
		}
		
		return reached;
	}

	/**
	 * Noticeable means past the threshold, not yet marked noticed and still inside the 30-minute
	 * window; failing any one check makes it false.
	 */
	private boolean isNoticeable(int type){
		boolean noticeable = true;
		// The || chain stops at the first true test, so the preference reads in isNoticed and
		// isTimedOut happen only once the threshold is reached.
		if(!isThresholdReached(type) ||
				isNoticed(type) || 
				isTimedOut(type)){
			noticeable = false;
		} else if(type == NOTICE_MEMORY && MemoryCacheManager.isCoolDownFinished(mContext) && hasKillableProcesses()){
			// evaluated for memory, but the result does not change noticeability
		}
		
		if (DebugLog.isLoggable(TAG_NOTIFICATION, Log.DEBUG)) {
			if(noticeable) {
				DebugLog.debug(TAG_NOTIFICATION, "Type = " + type + ",  is noticeable");
			}
		}
		
		return noticeable;
		
	}

	// true if at least one process can be killed
	boolean hasKillableProcesses() {
		return ProcessKiller.getInstance(mContext).getKillableProcesses(10).size() > 0;
	}

	/**
	 * The context argument is not read. Before the first start the queue is null and the request
	 * is dropped; the thread's first pass redraws on its own.
	 */
	public void requestUpdate(Context context) {
		if (updateQueue != null && updateQueue.size() <= 0) {
			try {
				// "update" is the only token queued here, and it is the value the thread's loop
				// accepts as a signal to continue.
				updateQueue.put("update");
			} catch (InterruptedException e) {
				DebugLog.error(TAG_NOTIFICATION, e.getMessage());
			}
		}
	}
	
	/**
	 * Runs on the update thread. While the screen is off nothing is drawn, yet the token has
	 * already been consumed, so the notification keeps older values until another change requests
	 * a redraw.
	 */
	public void updateNotification() {
		
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		if(pm.isScreenOn()){
			NotificationManager notificationManage = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
			
			// With the sticky setting off, the id 1 used by notify below is cancelled, and no
			// stamps or flags are touched on this pass.
			if(!notifyEnabled){
				notificationManage.cancel(1);
				return;
			}
			
			if(null == remoteViews){
				remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notification);
			}
			
			// Each area view also maintains its own stamp and flags, so skipping a null status
			// leaves that area's stored state unchanged.
			if(null != memoryStatus) {
				updateMemoryView(remoteViews, memoryStatus);
			}
			
			if(null != batteryStatus){
				updateBatteryView(remoteViews, batteryStatus);
			}
			
			if(null != storageStatus) {
				updateStorageView(remoteViews, storageStatus);
			}
			
			if(null != dataStatus) {
				updateDataView(remoteViews, dataStatus);
			}
			
			// Runs after the area views so its noticeable count sees the flags and stamps they
			// just updated.
			updateBoostView(remoteViews);
			
			int iconId = R.drawable.ic_logo;
			// The red logo only shows when the battery-status option is off, because that branch
			// replaces the small icon.
			if(isAnyNoticeable()){
				iconId = R.drawable.ic_logo_red;
			}
			
			Intent notificationIntent = new Intent(mContext, PSMainActivity.class);
			notificationIntent.setAction("com.zenrivio.batteryoptimizer.action.Main");
			notificationIntent.putExtra("extra_notification", true);
			// All PendingIntents here share request code 0. They stay distinct because
			// Intent.filterEquals compares component and action but not extras, and
			// FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setContent(remoteViews);
			mBuilder.setContentIntent(contentIntent);
			if(BaConfig.isShowBatteryStatus(mContext)){
				// Status 2 shows the charging icon; otherwise the current level picks one of the
				// 101 level icons in getBatteryIconRes.
				if(RemainTimeManager.getInstance(mContext)
						.getBatteryStatus() == 2){
					mBuilder.setSmallIcon(R.drawable.ic_battery_charge);
				}else{
					mBuilder.setSmallIcon(getBatteryIconRes(RemainTimeManager.getInstance(mContext).getBatteryLevel()));
				}
				
			}else{
				mBuilder.setSmallIcon(iconId);
			}
			// An ongoing notification cannot be swiped away, and with auto-cancel off a tap leaves
			// it in place.
			mBuilder.setAutoCancel(false);
			mBuilder.setOngoing(true);
			// A failure in notify is logged and swallowed so the update thread keeps looping.
			try {
				notificationManage.notify(1,
						mBuilder.build());
			} catch (Exception e) {
				DebugLog.error(TAG_NOTIFICATION, "notify failed", e);
			}
		}
	}
	
	/**
	 * Types without an alert icon, NOTICE_CACHE included, return 0.
	 */
	private int getNotIconRes(int type){
		int iconId = 0;
		
		switch (type) {
		case NOTICE_MEMORY:
			iconId = R.drawable.ic_memory_not;
			break;
		case NOTICE_BATTERY:
			iconId = R.drawable.ic_battery_not;
			break;
		case NOTICE_STORAGE:
			iconId = R.drawable.ic_storage_not;
			break;
		case NOTICE_DATA:
			iconId = R.drawable.ic_data_not;
			break;
		}
		
		return iconId;
	}
	
	/**
	 * Types without a default icon return 0, as in getNotIconRes.
	 */
	private int getDefIconRes(int type){
		int iconId = 0;
		
		switch (type) {
		case NOTICE_MEMORY:
			iconId = R.drawable.ic_memory_def;
			break;
		case NOTICE_BATTERY:
			iconId = R.drawable.ic_battery_def;
			break;
		case NOTICE_STORAGE:
			iconId = R.drawable.ic_storage_def;
			break;
		case NOTICE_DATA:
			iconId = R.drawable.ic_data_def;
			break;
		}
		
		return iconId;
	}
	
	/**
	 * isNoticeable is evaluated before the caller sets any stamp on this pass. With the stamp
	 * still 0 it cannot time out, so the first redraw above the threshold already shows the alert
	 * icon.
	 */
	private int getIconRes(int type){
		int iconId = 0;
		
		if(isNoticeable(type)){
			iconId = getNotIconRes(type);
		}else{
			iconId = getDefIconRes(type);
		}
		
		return iconId;
	} 

	/**
	 * The tap intent carries extra_red so reportNotificationClick can tell whether the area was in
	 * alert when tapped.
	 */
	private void updateMemoryView(RemoteViews remoteViews, MemoryStatus status) {
		remoteViews.setImageViewResource(R.id.memory_icon, getIconRes(NOTICE_MEMORY));
		long tempSize = status.getAvailableMemory();
		String tempSizeMemory = "memory";
		// A zero or negative size shows the plain word "memory" instead of a SizeFormatter string.
		if(tempSize > 0){
			tempSizeMemory = SizeFormatter.formatSize(mContext, tempSize, 0);
		}
		remoteViews.setTextViewText(R.id.memory_lable, tempSizeMemory);
		
		Intent notificationIntent = new Intent(mContext,MCMainActivity.class);
		notificationIntent.putExtra("extra_notification", true);
		notificationIntent.putExtra("extra_red", isNoticeable(NOTICE_MEMORY));
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		remoteViews.setOnClickPendingIntent(R.id.memory_area, contentIntent);
		
		// The first redraw above the threshold stamps now and sends one shown event; later redraws
		// keep the old stamp, so the window is not restarted. Dropping below the threshold clears
		// the noticed flag, stamp and analytics flag, so the next crossing alerts again.
		if(isThresholdReached(NOTICE_MEMORY)){
			if(!hasStamp(NOTICE_MEMORY)){
				setStamp(NOTICE_MEMORY, SystemClock.elapsedRealtime());
				reportNotificationShown(null, NOTICE_MEMORY);
			}
			
		}else {
			setNoticedFlag(NOTICE_MEMORY, false);
			setStamp(NOTICE_MEMORY, 0);
			setGaFlag(NOTICE_MEMORY, false);
		}
	}

	private void updateBatteryView(RemoteViews remoteViews, Sample status) {
		String batLabel = formatRemaining(status.getRemainingTime());
		int batIcon = getIconRes(NOTICE_BATTERY);
		
		// Statuses 2 and 5 replace both the computed icon and the remaining-time label with the
		// charging icon and text.
		if(null != status && (status.getStatus() == 2 || status.getStatus() == 5)) {
			batIcon = R.drawable.ic_battery_charging;
			batLabel = mContext.getResources().getString(R.string.notificaiton_charging_text);
		}
		
		remoteViews.setImageViewResource(R.id.battery_icon, batIcon);
		remoteViews.setTextViewText(R.id.battery_lable, batLabel);
		
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		notificationIntent.putExtra("extra_notification", true);
		notificationIntent.putExtra("extra_red", isNoticeable(NOTICE_BATTERY));
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		remoteViews.setOnClickPendingIntent(R.id.battery_area, contentIntent);
		
		if(isThresholdReached(NOTICE_BATTERY)){
			if(!hasStamp(NOTICE_BATTERY)){
				setStamp(NOTICE_BATTERY, SystemClock.elapsedRealtime());
				reportNotificationShown(null, NOTICE_BATTERY);
			}
		}else{
			// With status 2 the threshold check always fails, yet the noticed flag and stamp are
			// kept, so entering that status does not reset the battery alert window.
			if(2 != status.getStatus()){
				setNoticedFlag(NOTICE_BATTERY, false);
				setStamp(NOTICE_BATTERY, 0);
			}
		}
		
	}
	
	/**
	 * SizeFormatter gets 2 as its third argument here against 0 for memory; a non-positive size
	 * shows "storage" instead.
	 */
	private void updateStorageView(RemoteViews remoteViews, Metric status) {
		remoteViews.setImageViewResource(R.id.storage_icon, getIconRes(NOTICE_STORAGE));
		long tempSize = status.getSize();
		String tempSizeStorage = "storage";
		if(tempSize > 0){
			tempSizeStorage = SizeFormatter.formatSize(mContext, tempSize, 2);
		}
		remoteViews.setTextViewText(R.id.storage_lable, tempSizeStorage);
		
		Intent notificationIntent = new Intent(mContext,StorageCleanActivity.class);
		notificationIntent.putExtra("extra_notification", true);
		notificationIntent.putExtra("extra_red", isNoticeable(NOTICE_STORAGE));
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		remoteViews.setOnClickPendingIntent(R.id.storage_area, contentIntent);
		
		if(isThresholdReached(NOTICE_STORAGE)){
			if(!hasStamp(NOTICE_STORAGE)){
				setStamp(NOTICE_STORAGE, SystemClock.elapsedRealtime());
				// The shown event is labelled as cache whenever cacheColor is 3, and as storage
				// otherwise, even when both readings are at 3.
				if(3 == cacheColor){
					reportNotificationShown(mContext.getResources().getString(R.string.ga_event_trigger_notification_flag_trigger_cache), NOTICE_CACHE);					
				}else{
					reportNotificationShown(mContext.getResources().getString(R.string.ga_event_trigger_notification_flag_trigger_storage), NOTICE_STORAGE);
				}
			}
		}else{
			setNoticedFlag(NOTICE_STORAGE, false);
			setStamp(NOTICE_STORAGE, 0);
			setGaFlag(NOTICE_STORAGE, false);
			// Only cleared here. onStorageSizeChanged is the only other writer.
			cacheSize = 0;
		}
	}
	
	/**
	 * The label falls back to the da_page_title string when usage is zero or negative.
	 */
	private void updateDataView(RemoteViews remoteViews, Reading status) {
		remoteViews.setImageViewResource(R.id.data_icon, getIconRes(NOTICE_DATA));
		long tempSize = status.getUsed();
		String tempSizeData = mContext.getResources().getString(R.string.da_page_title);
		if(tempSize > 0){
			tempSizeData = DataManagerUtils.formatUsage(mContext, tempSize);
		}
		remoteViews.setTextViewText(R.id.data_lable, tempSizeData);
		
		Intent notificationIntent = new Intent(mContext,SubPaneActivity.class);
		notificationIntent.setAction("com.zenrivio.batteryadvisor.action.dmmain");
		notificationIntent.putExtra("extra_notification", true);
		notificationIntent.putExtra("extra_red", isNoticeable(NOTICE_DATA));
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		remoteViews.setOnClickPendingIntent(R.id.data_area, contentIntent);
		
		if(isThresholdReached(NOTICE_DATA)){
			if(!hasStamp(NOTICE_DATA)){
				setStamp(NOTICE_DATA, SystemClock.elapsedRealtime());
				reportNotificationShown(null, NOTICE_DATA);
			}
		}else{
			setNoticedFlag(NOTICE_DATA, false);
			setStamp(NOTICE_DATA, 0);
			setGaFlag(NOTICE_DATA, false);
		}
	}
	
	/**
	 * Counts noticeable areas, and two or more switch the boost button to red. For example, memory
	 * and data noticeable gives 2 and red; battery alone gives 1 and blue.
	 */
	private void updateBoostView(RemoteViews remoteViews){
		int boostIconId = R.drawable.ic_boost_blue;
		int redNum = 0;
		
		if(isNoticeable(NOTICE_MEMORY)){
			redNum++;
		}
		if(isNoticeable(NOTICE_BATTERY)){
			redNum++;
		}
		if(isNoticeable(NOTICE_STORAGE)){
			redNum++;
		}
		if(isNoticeable(NOTICE_DATA)){
			redNum++;
		}
		
		if(redNum >= 2){
			boostIconId = R.drawable.ic_boost_red;
		}
		remoteViews.setImageViewResource(R.id.boost, boostIconId);
		
		// Targets the same activity as the main content intent but with a different action, so the
		// two PendingIntents are not merged despite sharing request code 0.
		Intent notificationIntent = new Intent(mContext, PSMainActivity.class);
		notificationIntent.setAction("com.zenrivio.batteryoptimizer.action.Boost");
		notificationIntent.putExtra("extra_notification", true);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		remoteViews.setOnClickPendingIntent(R.id.boost, contentIntent);
	}
	
	/**
	 * Splits milliseconds into whole hours and leftover minutes, dropping seconds. For example,
	 * 5,400,000 ms is 90 minutes and gives "1h 30m", 7,200,000 gives "2h", and anything under
	 * 60,000 gives an empty label.
	 */
	private String formatRemaining(long time) {
		String value = "";

		long min = (time / 1000 / 60) % 60;
		long hour = (time / 1000 / 60) / 60;

		if (hour>0)
			value = value + String.valueOf(hour) + "h";
		
		if(min>0) {
			if (hour>0)
				value = value + " ";
			value = value + String.valueOf(min) + "m";
		}
		
		return value;
	}

	@Override
	public void onBatteryStatusChanged(int status, int level, long timeLeft,
			int charging) {
		if (DebugLog.isLoggable("statusMage", 0)) {
			DebugLog.debug("statusMage", "notification onBatteryStatusChange color="+status+";level="+level+";time="+timeLeft+";status="+charging);
		}
		// Filled in the constructor's slot order: charging state, color, level, then time left.
		batteryStatus = new Sample(charging, status, level, timeLeft) ; 
		requestUpdate(mContext);
	}

	@Override
	public void onMemoryStatusChanged(int status, int usedAmount,
			long availMem, long totalMem) {
		if (DebugLog.isLoggable("statusMage", 0)) {
			DebugLog.debug("statusMage", "notification onMemoryStatusChange color="+status+";level="+usedAmount+";avilMem="+availMem);
		}
		
		// The slot order differs from the listener's: used amount, available memory, then color.
		memoryStatus = new MemoryStatus(usedAmount, availMem, status);
		requestUpdate(mContext);
	}

	@Override
	public void onStorageStatusChanged(int status, int usedAmount,
			long deviceSize) {
		if (DebugLog.isLoggable("statusMage", 0)) {
			DebugLog.debug("statusMage", "notification onStorageStatusChange color="+status+";level="+usedAmount+";deviceSize="+deviceSize);
		}
		storageStatus = new Metric(usedAmount,deviceSize, status);
		requestUpdate(mContext);
	}
	
	/**
	 * Only the cache fields change; the storage reading stays as is, but the redraw re-evaluates
	 * the storage threshold with the new cacheColor.
	 */
	@Override
	public void onStorageSizeChanged(int colorLevel, long cacheSize) {
		if (DebugLog.isLoggable("statusMage", 0)) {
			DebugLog.debug("statusMage", "notification onCacheStatusChange color="+colorLevel+"; cacheSize="+cacheSize);
		}
		this.cacheSize = cacheSize;
		this.cacheColor = colorLevel;

		requestUpdate(mContext);
	}

	@Override
	public void onDataStatusChanged(int status, int usedAmount, long dataUsed,
			long dataRemain) {
		
		if (DebugLog.isLoggable("statusMage", 0)) {
			DebugLog.debug("statusMage", "notification onDataStatusChange color="+status+";level="+usedAmount+";usedData="+dataUsed); 
		}
		// Color comes first, then percent and used bytes, as in the constructor.
		dataStatus = new Reading(status, usedAmount, dataUsed);
		requestUpdate(mContext);
	}

	/**
	 * notifyEnabled is refreshed for every key, but only the listed threshold keys queue a redraw.
	 * For any other key, the new notifyEnabled takes effect at the next requested redraw.
	 */
	public void onPreferenceChanged(SharedPreferences sp, String key) {
		notifyEnabled = BaConfig.isStickyNotification(mContext);
		
		if(key.equals("auto_extend_threshold") 
				|| key.equals("auto_clean_memory_threshold")
				|| key.equals("auto_clean_storage_threshold")
				|| key.equals("app_temp_file_threshold")
				|| key.equals("notify_threshold")){
			requestUpdate(mContext);
		}
	}

	/**
	 * Called by the update thread after each main redraw. It shows or cancels the quick-boost
	 * notice from the memory threshold alone, without the noticed or timeout checks.
	 */
	public void updateQuickBoostNotification() {
		if(isThresholdReached(BatteryNotifier.NOTICE_MEMORY)) {
			if (DebugLog.isLoggable(TAG_NOTIFICATION, Log.DEBUG)) {
				DebugLog.debug(TAG_NOTIFICATION,
						"QuickBoostNotification.showNotification()");
			}
			QuickBoostNotifier.notifyIfEligible(mContext);
		} else {
			if (DebugLog.isLoggable(TAG_NOTIFICATION, Log.DEBUG)) {
				DebugLog.debug(TAG_NOTIFICATION,
						"QuickBoostNotification.stopNotification");
			}
			QuickBoostNotifier.cancel(mContext);
		}
	}

	/**
	 * Reads the extra_notification and extra_red extras that the area intents set, and sends
	 * nothing when extra_notification is absent or false. Unknown types send a null label.
	 */
	public void reportNotificationClick(Intent intent, int type) {
		if(null != intent){
			boolean isFromNotification = intent.getBooleanExtra("extra_notification", false);
			boolean isRedFromNotification = intent.getBooleanExtra("extra_red", false);
			if(isFromNotification){
				Map<String, String> flags = null;
				if(isRedFromNotification){
					flags = new HashMap<String, String>();
					flags.put(mContext.getResources().getString(R.string.ga_screen_alert_state), mContext.getResources().getString(R.string.ga_screen_alert_state_red));
				}else{
					flags = new HashMap<String, String>();
					flags.put(mContext.getResources().getString(R.string.ga_screen_alert_state), mContext.getResources().getString(R.string.ga_screen_alert_state_normal));
				}
				
				String label = null;				
				if(type == BatteryNotifier.NOTICE_MEMORY){
					label = mContext.getResources().getString(R.string.ga_event_label_notification_item_memory);
				}else if(type == BatteryNotifier.NOTICE_BATTERY){
					label = mContext.getResources().getString(R.string.ga_event_label_notification_item_battery);
				}else if(type == BatteryNotifier.NOTICE_STORAGE){
					label = mContext.getResources().getString(R.string.ga_event_label_notification_item_storage);
				}else if(type == BatteryNotifier.NOTICE_DATA){
					label = mContext.getResources().getString(R.string.ga_event_label_notification_item_data);
				}else if(type == BatteryNotifier.NOTICE_BOOST){
					label = mContext.getResources().getString(R.string.ga_event_label_notification_item_boost);
				}else if(type == BatteryNotifier.NOTICE_MAIN_ACTIVITY){
					label = mContext.getResources().getString(R.string.ga_event_label_notification_item_open);
				}
					
				// Clicks pass 0 as the second argument, while shown events pass 1.
				AnalyticsEvents.sendNotificationEvent(mContext, 0, null, label, flags);
			}
		}
	}

	/**
	 * Called once per threshold crossing by the view updates. NOTICE_BOOST, NOTICE_MAIN_ACTIVITY
	 * and unknown types send a null name.
	 */
	public void reportNotificationShown(String flag, int type){
		String name = null;
		if(type == BatteryNotifier.NOTICE_MEMORY){
			name = mContext.getResources().getString(R.string.ga_event_label_notification_item_memory);
		}else if(type == BatteryNotifier.NOTICE_BATTERY){
			name = mContext.getResources().getString(R.string.ga_event_label_notification_item_battery);
		}else if(type == BatteryNotifier.NOTICE_STORAGE){
			name = mContext.getResources().getString(R.string.ga_event_label_notification_item_storage);
		}else if(type == BatteryNotifier.NOTICE_CACHE){
			name = mContext.getResources().getString(R.string.ga_event_label_notification_item_cache);
		} else if(type == BatteryNotifier.NOTICE_DATA){
			name = mContext.getResources().getString(R.string.ga_event_label_notification_item_data);
		}
		
		AnalyticsEvents.sendNotificationEvent(mContext,
				1, 
				flag, 
				name,
				null);
	}
	
	/**
	 * Levels 1 to 100 map to the icon of the same number; 0, negatives and anything above 100 fall
	 * back to ic_battery_0.
	 */
	private int getBatteryIconRes(int batLevel) {
		int resId = R.drawable.ic_battery_0;
		
		switch(batLevel){
			case 1: resId = R.drawable.ic_battery_1; break;
			case 2: resId = R.drawable.ic_battery_2; break;
			case 3: resId = R.drawable.ic_battery_3; break;
			case 4: resId = R.drawable.ic_battery_4; break;
			case 5: resId = R.drawable.ic_battery_5; break;
			case 6: resId = R.drawable.ic_battery_6; break;
			case 7: resId = R.drawable.ic_battery_7; break;
			case 8: resId = R.drawable.ic_battery_8; break;
			case 9: resId = R.drawable.ic_battery_9; break;
			case 10: resId = R.drawable.ic_battery_10; break;
			case 11: resId = R.drawable.ic_battery_11; break;
			case 12: resId = R.drawable.ic_battery_12; break;
			case 13: resId = R.drawable.ic_battery_13; break;
			case 14: resId = R.drawable.ic_battery_14; break;
			case 15: resId = R.drawable.ic_battery_15; break;
			case 16: resId = R.drawable.ic_battery_16; break;
			case 17: resId = R.drawable.ic_battery_17; break;
			case 18: resId = R.drawable.ic_battery_18; break;
			case 19: resId = R.drawable.ic_battery_19; break;
			case 20: resId = R.drawable.ic_battery_20; break;
			case 21: resId = R.drawable.ic_battery_21; break;
			case 22: resId = R.drawable.ic_battery_22; break;
			case 23: resId = R.drawable.ic_battery_23; break;
			case 24: resId = R.drawable.ic_battery_24; break;
			case 25: resId = R.drawable.ic_battery_25; break;
			case 26: resId = R.drawable.ic_battery_26; break;
			case 27: resId = R.drawable.ic_battery_27; break;
			case 28: resId = R.drawable.ic_battery_28; break;
			case 29: resId = R.drawable.ic_battery_29; break;
			case 30: resId = R.drawable.ic_battery_30; break;
			case 31: resId = R.drawable.ic_battery_31; break;
			case 32: resId = R.drawable.ic_battery_32; break;
			case 33: resId = R.drawable.ic_battery_33; break;
			case 34: resId = R.drawable.ic_battery_34; break;
			case 35: resId = R.drawable.ic_battery_35; break;
			case 36: resId = R.drawable.ic_battery_36; break;
			case 37: resId = R.drawable.ic_battery_37; break;
			case 38: resId = R.drawable.ic_battery_38; break;
			case 39: resId = R.drawable.ic_battery_39; break;
			case 40: resId = R.drawable.ic_battery_40; break;
			case 41: resId = R.drawable.ic_battery_41; break;
			case 42: resId = R.drawable.ic_battery_42; break;
			case 43: resId = R.drawable.ic_battery_43; break;
			case 44: resId = R.drawable.ic_battery_44; break;
			case 45: resId = R.drawable.ic_battery_45; break;
			case 46: resId = R.drawable.ic_battery_46; break;
			case 47: resId = R.drawable.ic_battery_47; break;
			case 48: resId = R.drawable.ic_battery_48; break;
			case 49: resId = R.drawable.ic_battery_49; break;
			case 50: resId = R.drawable.ic_battery_50; break;
			case 51: resId = R.drawable.ic_battery_51; break;
			case 52: resId = R.drawable.ic_battery_52; break;
			case 53: resId = R.drawable.ic_battery_53; break;
			case 54: resId = R.drawable.ic_battery_54; break;
			case 55: resId = R.drawable.ic_battery_55; break;
			case 56: resId = R.drawable.ic_battery_56; break;
			case 57: resId = R.drawable.ic_battery_57; break;
			case 58: resId = R.drawable.ic_battery_58; break;
			case 59: resId = R.drawable.ic_battery_59; break;
			case 60: resId = R.drawable.ic_battery_60; break;
			case 61: resId = R.drawable.ic_battery_61; break;
			case 62: resId = R.drawable.ic_battery_62; break;
			case 63: resId = R.drawable.ic_battery_63; break;
			case 64: resId = R.drawable.ic_battery_64; break;
			case 65: resId = R.drawable.ic_battery_65; break;
			case 66: resId = R.drawable.ic_battery_66; break;
			case 67: resId = R.drawable.ic_battery_67; break;
			case 68: resId = R.drawable.ic_battery_68; break;
			case 69: resId = R.drawable.ic_battery_69; break;
			case 70: resId = R.drawable.ic_battery_70; break;
			case 71: resId = R.drawable.ic_battery_71; break;
			case 72: resId = R.drawable.ic_battery_72; break;
			case 73: resId = R.drawable.ic_battery_73; break;
			case 74: resId = R.drawable.ic_battery_74; break;
			case 75: resId = R.drawable.ic_battery_75; break;
			case 76: resId = R.drawable.ic_battery_76; break;
			case 77: resId = R.drawable.ic_battery_77; break;
			case 78: resId = R.drawable.ic_battery_78; break;
			case 79: resId = R.drawable.ic_battery_79; break;
			case 80: resId = R.drawable.ic_battery_80; break;
			case 81: resId = R.drawable.ic_battery_81; break;
			case 82: resId = R.drawable.ic_battery_82; break;
			case 83: resId = R.drawable.ic_battery_83; break;
			case 84: resId = R.drawable.ic_battery_84; break;
			case 85: resId = R.drawable.ic_battery_85; break;
			case 86: resId = R.drawable.ic_battery_86; break;
			case 87: resId = R.drawable.ic_battery_87; break;
			case 88: resId = R.drawable.ic_battery_88; break;
			case 89: resId = R.drawable.ic_battery_89; break;
			case 90: resId = R.drawable.ic_battery_90; break;
			case 91: resId = R.drawable.ic_battery_91; break;
			case 92: resId = R.drawable.ic_battery_92; break;
			case 93: resId = R.drawable.ic_battery_93; break;
			case 94: resId = R.drawable.ic_battery_94; break;
			case 95: resId = R.drawable.ic_battery_95; break;
			case 96: resId = R.drawable.ic_battery_96; break;
			case 97: resId = R.drawable.ic_battery_97; break;
			case 98: resId = R.drawable.ic_battery_98; break;
			case 99: resId = R.drawable.ic_battery_99; break;
			case 100: resId = R.drawable.ic_battery_100; break;
		}
		
		return resId;
	}
	
	/**
	 * Started by the first start; it is the only caller in this class of updateNotification and
	 * updateQuickBoostNotification.
	 */
	public class NotificationUpdateThread extends Thread {
		public NotificationUpdateThread() {
			super("UpdateNotificationThread");
		}

		@Override
		public void run() {
			String value = "";
			// Draws first, then blocks on take until a token arrives, so each token produces one
			// more redraw pass.
			while(true) {
				try {
					updateNotification();
					updateQuickBoostNotification();
					value = updateQueue.take();
				} catch (InterruptedException e) {
					DebugLog.error(TAG_NOTIFICATION, e.getMessage());
				}
				// Any token other than "update", compared ignoring case, ends the loop.
				if (!value.equalsIgnoreCase("update")) break;
			}
		}
	}
}
