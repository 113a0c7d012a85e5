/*
 * Decides which report cards to show for a scene and hands each chosen card to the registered
 * callbacks. A caller invokes showReportCard, which runs showCards on a background executor.
 * showCards takes the scene's card id array, evaluates each id through checkCardCondition, and
 * passes each match to notifyListeners. Each card rule reads device state (memory, battery, data
 * usage, installed apps, images, accessibility) along with timestamps and counters stored through
 * ActionRecorder, and many rules write the show time back to throttle later passes. Battery
 * readings arrive through the BatteryMonitor callbacks and are cached in ActionRecorder, where the
 * cool-down rule reads them.
 */
package com.zenrivio.batteryadvisor.reports;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.util.Log;

import com.elmetor.accessibility.battery.Constants;
import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.zenrivio.batteryadvisor.ads.AdsUtils;
import com.zenrivio.batteryadvisor.alerts.triggers.NotificationTriggerStore;
import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.batteryadvisor.rank.BatteryHogRanker;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryoptimizer.whitelist.WhiteListManager;
import com.zenrivio.cleaner.app.AppManager;
import com.zenrivio.cleaner.app.AppUsageRecord;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.storage.AdJunkScanner;
import com.zenrivio.cleaner.storage.ScanExecutable;
import com.zenrivio.cleaner.storage.ScanTask;
import com.zenrivio.cleaner.storage.StorageCleaner;
import com.zenrivio.cleaner.storage.StorageStats;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.data.manager.MobileDataManager;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fbreport.RemoteConfigManager;
import com.zenrivio.product.configuration.Configurations;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.utils.BatteryMonitor;
import com.zenrivio.utils.BatteryStatusManager;
import com.zenrivio.utils.PermissionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReportRules extends AbstractReportCard implements BatteryMonitor.BatteryListener, ReportConfig {

	/**
	 * Single shared instance created lazily by getInstance; it keeps the Context passed on the
	 * first call.
	 */
	private static ReportRules instance;
	/**
	 * Monitor shared by isAdJunkMatched and the scan finish callback: the checking thread waits on
	 * it, and the callback sets adJunkSize and calls notify while holding it.
	 */
	Object lock = new Object();
	/**
	 * Total size reported by the ad scanner at its last FINISH, written and read while holding
	 * lock. It keeps its previous value, zero at first, if a wait times out before a scan
	 * finishes.
	 */
	long adJunkSize;
	private long lastCheckTime = 0;
	private boolean pendingFlag=false, checkedFlag=false, notifiedFlag=false;
	/**
	 * Registered callbacks; the synchronized wrapper guards single calls, and notifyListeners
	 * copies the list under its lock before iterating.
	 */
	private List<ReportCardCallback> listeners = Collections.synchronizedList(new ArrayList<ReportCardCallback>());

	private ReportRules(Context context){
		this.context = context;

	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; the context argument of
	 * later calls is ignored.
	 */
	public synchronized static ReportRules getInstance(Context context) {
		if (instance==null) {
			instance = new ReportRules(context);
		}
		return instance;
	}

	/**
	 * Maps a scene type to its card id array. Scenes 1 and 19 share the battery array, and unknown
	 * scene types fall back to it as well. The returned array is the field itself, not a copy.
	 */
	public int[] getCardIdsByScene(int sceneType) {
		int[] ret;
		switch (sceneType) {
			case 1:
			case 19:
				ret = batteryCardIds;
				break;
			case 2:
				ret = batteryCardIdsWithJunk;
				break;
			case 3:
				ret = memoryCardIds;
				break;
			case 4:
				ret = storageCardIds;
				break;
			case 7:
				ret = priorityCardIdsA;
				break;
			case 8:
				ret = priorityCardIdsB;
				break;
			case 9:
				ret = priorityCardIdsC;
				break;
			case 16:
				ret = priorityCardIdsD;
				break;
			case 17:
				ret = priorityCardIdsE;
				break;
			case 18:
				ret = priorityCardIdsF;
				break;
			default:
				ret = batteryCardIds;
		}
		return ret;
	}

	/**
	 * Memory card rule: matches only when used memory is above 85 percent, the memory cool-down
	 * has finished and at least one killable process exists. The memoryPriorityKey flag is cleared
	 * first and set true only on a match, so isCoolDownCardMatched can see whether the memory card
	 * already claimed this state. Any exception gives false. Example: 90 percent used, cool-down
	 * over and two killable processes gives true; exactly 85 percent gives false.
	 */
	private boolean isMemoryCardMatched() {
		try {
            ActionRecorder.putBoolean(context,memoryPriorityKey,false);
			int memUsed = MemoryCacheManager.getUsedMemoryPercent(context);

			if (memUsed <= 85) {
				DebugLog.debug("showMemoryCard", "getMemoryLevelFromCache");
				return false;
			}

			if(!isOverMemCoolDown(context)){
				if(DebugLog.isLoggable("ReportRulesImp", 0)){
					DebugLog.debug("showMemoryCard","overMemCoolDown");
				}
				return false;
			}

			if(isExtraMemoryCleanAvailable()){
                ActionRecorder.putBoolean(context,memoryPriorityKey,true);
				return true;
			}

		} catch (Exception e) {
            return  false;
		}

		return false;
	}
	private boolean isOverMemCoolDown(Context context){
		return  MemoryCacheManager.isCoolDownFinished(context);
	}

	/**
	 * Reports whether ProcessKiller finds any killable process and caches the answer in
	 * ActionRecorder for 5 seconds. Example: after a call at t, a call at t+3000 ms reuses the
	 * stored boolean, while a call at t+6000 ms queries again and overwrites both the boolean and
	 * its timestamp.
	 */
	private boolean isExtraMemoryCleanAvailable() {

		boolean isKillableProcessExist = false;

		long currTime= System.currentTimeMillis();
		long oldTime = ActionRecorder.getLong(context,"extra_memory_avaliable_clean_get_time");
		if(currTime - oldTime > 5*1000){
			List<ProcessKiller.KillableProcess> mailProcesses = ProcessKiller.getInstance(context)
					.getKillableProcesses(1000);

			if (mailProcesses.size() > 0) {
				isKillableProcessExist = true;
			} else {
				isKillableProcessExist = false;
			}
			ActionRecorder.putBoolean(context,"extra_memory_avaliable_clean",isKillableProcessExist);
			ActionRecorder.putLong(context,"extra_memory_avaliable_clean_get_time",currTime);
		}else{
			isKillableProcessExist = ActionRecorder.getBoolean(context,"extra_memory_avaliable_clean");
		}
        return isKillableProcessExist;
	}

	/**
	 * Cool-down card rule: matches when the memory rule did not set memoryPriorityKey, the cached
	 * battery temperature is above 32, and the same cool-down and killable-process tests as the
	 * memory rule pass. The temperature comes from getBatteryTemperature, so it reflects the last
	 * BatteryMonitor callback. Exceptions are swallowed and give false.
	 */
	private boolean isCoolDownCardMatched(){
		try {
			if(!ActionRecorder.getBoolean(context,memoryPriorityKey)){
				if(getBatteryTemperature() > 32){
					if(  isOverMemCoolDown(context)  && isExtraMemoryCleanAvailable()){
						return  true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Matches when the stored cleanable size exceeds 100 << 20 bytes, which is 104,857,600 bytes
	 * (100 MiB).
	 */
	private boolean isStorageJunkMatched(){
		long CleanableSize = NotificationTriggerStore.getCleanableSize(context);
		return CleanableSize > (100 << 20);
	}

	/**
	 * Blocks the calling thread for up to five minutes while an ad junk scan runs. It then
	 * requires adJunkSize to exceed EXTRA_AD_JUNK_THRESHOLD and the junk file size, read before
	 * the wait, to be below EXTRA_AD_JUNK_JUNK_FILE_THRESHOLD. showCards calls it on the
	 * background thread, so a slow scan delays every later card in that pass.
	 */
	public boolean isAdJunkMatched(){
		synchronized (lock) {
			try {
				// The scan callback is registered while this thread holds lock. wait then releases
				// lock, which lets the FINISH callback enter its synchronized block, set
				// adJunkSize and notify.
				calculateAdJunkSize();
				long junkFileSize = NotificationTriggerStore.getCleanableSize(context);
				// waits up to five minutes for the ad junk scan to finish
				lock.wait( 5 * 60 * 1000);

				DebugLog.debug("ad_junk","ad junk size="+adJunkSize+";junkfileSize="+junkFileSize+";"
						+"EXTRA_AD_JUNK_THRESHOLD="+ReportConfig.EXTRA_AD_JUNK_THRESHOLD
						+";EXTRA_AD_JUNK_JUNK_FILE_THRESHOLD="+ReportConfig.EXTRA_AD_JUNK_JUNK_FILE_THRESHOLD);
				// Both conditions must hold: a large ad junk total and a small ordinary junk
				// total. An interrupted wait is logged and gives false.
				return adJunkSize > ReportConfig.EXTRA_AD_JUNK_THRESHOLD && junkFileSize < ReportConfig.EXTRA_AD_JUNK_JUNK_FILE_THRESHOLD;
				
			} catch (InterruptedException e) {
				DebugLog.errorThrowable("ReportRulesImp","exception ", e);
			}
			return  false;
		}
	}
	
	/**
	 * Builds an AdJunkScanner inside a ScanTask limited to the configured maximum scan depth and
	 * hands it to a new StorageCleaner. The per-file ScanListener does nothing. Only the cleaner's
	 * FINISH task state matters, because that callback copies the scanner total into adJunkSize
	 * under lock and wakes the waiter in isAdJunkMatched.
	 */
	private void calculateAdJunkSize() { 
		final AdJunkScanner adScanner = new AdJunkScanner();
		ScanTask.ScanListener listener = new ScanTask.ScanListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFile(String s) {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onProgress(StorageStats.ScanState scanState) {

            }
        };

		StorageCleaner.CleanListener cleanListener = new StorageCleaner.CleanListener() {
			
			@Override
			public void onTaskState(ScanExecutable scanExecutable,
					StorageCleaner.TaskState taskState) {
				// Other task states are ignored; only FINISH publishes a result.
				if (taskState == StorageCleaner.TaskState.FINISH) {
	                synchronized (lock) {
	                   
	                	adJunkSize = adScanner.getTotalSize();
	                    lock.notify();
	                }

				}

			}
		};

		StorageCleaner cleaner = new StorageCleaner();
		ScanTask scanTask = new ScanTask.Builder(context).setMaxDepth(StorageSettings.getMaxScanDepth(context)).setListener(listener).build();
		scanTask.addScanner(adScanner);
		cleaner.addListener(cleanListener);
		cleaner.addFilter(scanTask);

	}

	/**
	 * Sensor adjustment card: matches only when the battery level is below 40, the device is not
	 * charging and OptimizationManager holds items for the manual mode. Example: level 35,
	 * discharging and manual items present gives true; level 35 while charging gives false.
	 */
	private boolean isBatteryAdjustMatched(){
		try {
			if (isBatteryLevelOk()){
				return false;
			}
			if (isCharging()) {
				return false;
			}

			if(isManualModeEnabled()){
				return true;
			}

		} catch (Exception e) {
		}
		return false;
	}

	private int getBatteryLevel() {
		return RemainTimeManager.getInstance(context).getBatteryLevel();
	}

	/**
	 * A level of -1 counts as fine, so an unknown level never triggers the battery cards;
	 * otherwise 40 and above counts as fine.
	 */
	public boolean isBatteryLevelOk() {
		int batteryLevel = getBatteryLevel();
		DebugLog.debug("ReportRulesImp", "batterylevel=" + batteryLevel);
		return batteryLevel == -1
				|| batteryLevel >= 40;
	}

	/**
	 * Compares the RemainTimeManager status with the platform BATTERY_STATUS_CHARGING value, so
	 * full, discharging and other states all count as not charging.
	 */
	public boolean isCharging() {
		int status = RemainTimeManager.getInstance(context).getBatteryStatus();
		return BatteryManager.BATTERY_STATUS_CHARGING == status;
	}

	private boolean isManualModeEnabled() {
		return OptimizationManager.getInstance(context).hasItems("manual");
	}

	/**
	 * Stopping-apps card: uses the same low-battery and not-charging gate as the sensor card, then
	 * requires BatteryHogRanker to report at least one draining app.
	 */
	private boolean isBatteryStoppingAppsMatched(){
		try {

			if(isBatteryLevelOk() || isCharging()){
				return false;
			}

			if(hasHogApps()){
				return true;
			}

		} catch (Exception e) {
		}
		return false;
	}
	private boolean hasHogApps() {
		BatteryHogRanker ranker = new BatteryHogRanker();
		List<AppPowerUsage> hogAppList = ranker.getDrainInfos(context);
		if (DebugLog.isLoggable("ReportRulesImp", 0)) {
			DebugLog.debug("ReportRulesImp", "hasHogApps");
		}
		// A null ranking is treated the same as an empty one.
		boolean ret = (hogAppList != null && hogAppList.size() > 0);
		if (DebugLog.isLoggable("ReportRulesImp", 0)) {
			DebugLog.debug("ReportRulesImp", "hasHogApps " + ret);
		}
		return ret;
	}

	/**
	 * Data limit card: suppressed while the dismissal rule applies, or when a positive monthly
	 * bandwidth limit is already stored (the default read is -1). Otherwise isCardShowDue allows
	 * it at most once per 864,000,000 ms (ten days) and records the show time.
	 */
	private boolean isDataLimitCardMatched(int cardType) {
		try{
			if(isDataCardIgnored(cardType)){
				if (DebugLog.isLoggable("ReportRulesImp", Log.DEBUG)) {
					DebugLog.debug("ReportRulesImp", "isDataLimitCardMatched isDataCardIngore="+isDataCardIgnored(cardType));
				};
				
				return false;
			}
			long dataLimit = DataStorageSettings.getLong(context,"monthly_bandwidth",-1);
			
			
			if(dataLimit > 0){
				return false;
			}
			
			return isCardShowDue("extra_data_limit_card_show_frequency",
                    cardType,864000000L );
			
			
		}catch(Exception e){
			DebugLog.errorThrowable("ReportRulesImp", "Exception ",e);
			return false;
		}
	}
	/**
	 * Data usage card: sums mobile data usage from yesterday to today, with both dates formatted
	 * as yyyy-MM-dd. It matches when the total exceeds 20,971,520 bytes (20 MiB) and the dismissal
	 * rule does not apply. Example: usages of 12 MiB and 10 MiB total 22 MiB and give true.
	 * Exceptions give false.
	 */
	private boolean isDataUsageCardMatched(int cardType) {
		try{
			long now = System.currentTimeMillis();
	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	        String lastDay = df.format(new Date(now - 24 * 3600 * 1000));
	        String today = df.format(new Date(now));
	        if (DebugLog.isLoggable("ReportRulesImp", Log.DEBUG)) {
	        	DebugLog.debug("ReportRulesImp", "startDate="+lastDay+";endDate="+today);
	        }
	        long mDailyTotalList[] = MobileDataManager.getInstance(context).getTotalUsages(lastDay, today);
	        long total = 0;
            for (int i=0; i<mDailyTotalList.length; ++i) {
		    	total += mDailyTotalList[i];
		    	if (DebugLog.isLoggable("ReportRulesImp", Log.DEBUG)) {
		    		DebugLog.debug("ReportRulesImp", "mDailyTotalList i="+ i+";"+mDailyTotalList[i]);
		    	} 
            }
            long dataLimit = DataStorageSettings.getLong(context,"monthly_bandwidth",-1);

		    if (DebugLog.isLoggable("ReportRulesImp", Log.DEBUG)) {
		    	DebugLog.debug("ReportRulesImp", "total="+total +";dataLimit="+dataLimit+";percent="+total*100/dataLimit);
		    }
		    // The dismissal check runs after the usage query, so the query still happens for a
		    // dismissed card.
		    if(isDataCardIgnored(cardType)){
		    	if (DebugLog.isLoggable("ReportRulesImp", Log.DEBUG)) {
					DebugLog.debug("ReportRulesImp", "isDataLimitCardMatched isDataCardIngore="+isDataCardIgnored(cardType));
				};
				
				return false;
			}
            if(total > 20971520L){
            	return true;
            }
		}catch(Exception e){

		}
		return false;
	}

	/**
	 * Picks the dismissal keys by card type: the data limit type uses its own pair, and every
	 * other type uses the data usage pair.
	 */
	private boolean isDataCardIgnored(int cardType) {
        if(cardType == CARD_TYPE_DATA_LIMIT){
            return isDismissalIgnored("action_dismissal_rule_data_limit_enable_time",
							    "action_user_dismissal_data_limit_freq");
        }else{
        	return isDismissalIgnored("action_dismissal_rule_data_usage_card_enable_time",
				    "action_user_dismissal_data_usage_card_freq");
        }
	}

	/**
	 * Unused apps card: skipped while its dismissal rule applies. On a match it marks the card as
	 * launched in ReportCardStats, which switches later checks to the shorter threshold.
	 */
	private boolean isUnusedAppCardMatched(int cardType){
		try {
			if(isUnusedAppIgnored()){
				DebugLog.debug("unused_card","isUnusedAppIngore");
				return  false;
			}else {
				boolean isLong = isUnusedAppOverLimit();
				if(isLong) {
                    ReportCardStats.markUnusedCardLaunched(context);
					return true;
				}else {
					DebugLog.debug("unused_card","else");
				}
			}
                    
		} catch (Exception e) {
			DebugLog.debug("unused_card","Exception");
		}
		return  false;
	}

    /**
     * Counts installed apps whose last launch is older than a threshold and matches once two are
     * found. The threshold is 2,592,000,000 ms (30 days) while
     * ReportCardStats.isUnusedCardLaunched is false, and 432,000,000 ms (5 days) once it is true.
     * Example: with the 5-day threshold, apps last opened 6 and 8 days ago give a count of 2 and
     * return true, while a single such app returns false.
     */
    private boolean isUnusedAppOverLimit() {
        DebugLog.debug("unused_card","isUnuseAppOverLimit");
        long currTime = System.currentTimeMillis();
        long threshold = 2592000000L;

        AppManager appMonitor = new AppManager(context);
        int count = 0;
        boolean fewshow = !ReportCardStats.isUnusedCardLaunched(context);
        DebugLog.debug("unused_card","it has been shown "+fewshow);
        if(!fewshow){
        	threshold = 432000000L;
        }
        
        List<String> packages = getInstalledAppPackages();
        List<AppUsageRecord> appUsageInfoList = appMonitor.getAppUsage(packages);
        DebugLog.debug("unused_card","appUsageInfoList size= "+appUsageInfoList.size());
        for(AppUsageRecord usageInfo : appUsageInfoList){
            // Null usage records are skipped rather than counted.
            if(usageInfo == null) continue;
            DebugLog.debug("unused_card","threshold= "+threshold +";count="+count);
            DebugLog.debug("unused_card","usageInfo.lastLaunchTime= "+usageInfo.lastLaunchTime+";"
            +"(currTime - usageInfo.lastLaunchTime)=" + (currTime - usageInfo.lastLaunchTime));
            if((currTime - usageInfo.lastLaunchTime) > threshold) {
                count += 1;
            }
            // Returns as soon as two stale apps are seen, so the remaining records are not
            // examined.
            if(count >= 2){
                return true;
            }
        }
        
        if (DebugLog.isLoggable("ReportRulesImp", Log.DEBUG)) {
            DebugLog.debug("ReportRulesImp", "Unused app count = " + count);
        }
        return count >= 2;
    }

	/**
	 * Lists installed package names, leaving out packages protected by the white list and those
	 * with FLAG_SYSTEM set. Returns null instead of a partial list if the package query or a white
	 * list lookup throws.
	 */
	private List<String> getInstalledAppPackages() {
		List<String> packages = new ArrayList<String>();

		try {
			List<ApplicationInfo> list = context.getPackageManager()
					.getInstalledApplications(0);
			DebugLog.debug("unused_card","getInstalledApps size="+list.size());
			for (int i = 0; i < list.size(); i++) {
				ApplicationInfo packageInfo = list.get(i);
				if (WhiteListManager.getInstance(context).isProtectedPackage(packageInfo.packageName)){
					continue;
				}
				if(isSystemApp(packageInfo)){
					continue;
				}

				packages.add(packageInfo.packageName);
			}
		} catch (Exception e) {
			packages = null;
		}
		return packages;
	}

	boolean isSystemApp(ApplicationInfo pInfo) {
        return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

    }
    
    private boolean isUnusedAppIgnored(){
    	return isDismissalIgnored("action_dismissal_rule_remove_unused_apps_enable_time",
                "action_user_dismissal_remove_unsued_app_freq");
    }
	/**
	 * Returns true while less time than the remote FREQUENCY_CAP value (default 1) has passed
	 * since the timestamp stored under configName. Once the cap has expired, only the
	 * accessibility timestamp key is reset to now; any other key is left unchanged. Example: with
	 * a cap of 60000 and a last stamp 30 s ago the result is true; at 90 s ago it is false and the
	 * current time is stored.
	 */
	private boolean isWithinFrequencyCap(String configName){
		DebugLog.debug("ReportRulesImp","ignoreRuleFrequencyCAP configName "+configName);
		boolean isOneTapCardFrequencyCapped = false;
		int frequencyTime = RemoteConfigManager.getInstance().getInt(Configurations.CONFIGURATIONS.FREQUENCY_CAP,1);
		DebugLog.debug("ReportRulesImp","ignoreRuleFrequencyCAP frequencyTime "+frequencyTime);

		if((System.currentTimeMillis()- ActionRecorder.getLong(context,configName))<frequencyTime){
			DebugLog.debug("ReportRulesImp","ignoreRuleFrequencyCAP ShareFile.getLongPreferences(mContext, configName) "+
					ActionRecorder.getLong(context,configName)+" System.currentTimeMillis() "+System.currentTimeMillis());
			isOneTapCardFrequencyCapped = true;
		}
		else {
			switch (configName) {
				case "action_accessibility_time_stamp":
                    ActionRecorder.putLong(context,configName,System.currentTimeMillis());
					isOneTapCardFrequencyCapped = false;
					break;
				
			}
		}

		return isOneTapCardFrequencyCapped;
	}
	
	/**
	 * Dismissal rule shared by several cards. When a positive enable time is stored, or the
	 * dismissal count is zero or more, the card is ignored for 1,296,000,000 ms (15 days) after
	 * the enable time. Once that window has passed and the enable time was positive, both values
	 * are reset to -1, so later calls take the else branch and return false until new values are
	 * written. Example: an enable time 10 days ago gives true; 16 days ago gives false and resets
	 * both keys.
	 */
	private boolean isDismissalIgnored(String pendingIngoreTimeName,String ingoreTimesName){
		boolean isIngore = false;
		if (DebugLog.isLoggable("unused_app_ingore", Log.DEBUG)) {
			DebugLog.debug("unused_app_ingore","ShareFile.getLongPreferences(mContext, ReportConfig.ACTION_DISMISSAL_RULE_REMOVE_UNUSED_APPS_ENABLE_TIME)="
					+ActionRecorder.getLong(context,pendingIngoreTimeName)+";"+ActionRecorder.getInt(context,ingoreTimesName));
		}
		
		if(ActionRecorder.getLong(context,pendingIngoreTimeName)>0 || ActionRecorder.getInt(context,ingoreTimesName)>=0){
			isIngore = (System.currentTimeMillis()- ActionRecorder.getLong(context,pendingIngoreTimeName))<1296000000L;
			if (DebugLog.isLoggable("unused_app_ingore", Log.DEBUG)) {
				DebugLog.debug("unused_app_ingore","isIngore="+isIngore);
				
			}
			if(ActionRecorder.getLong(context,pendingIngoreTimeName)>0){
				if(!isIngore){
                    ActionRecorder.putLong(context,pendingIngoreTimeName,-1L);
                    ActionRecorder.putInt(context,ingoreTimesName,-1);
				}
			}
		}else{
			if (DebugLog.isLoggable("unused_app_ingore", Log.DEBUG)) {
				DebugLog.debug("unused_app_ingore","Ingore time is -1");
			}
		}
		return  isIngore;
	}

	/**
	 * One-tap card: requires the one-tap dismissal rule not to apply, accessibility reported as
	 * SUPPORTED, the service not yet enabled and the accessibility frequency cap expired, and then
	 * a ten-day show interval. The cap check stores the current time when it passes, so that cap
	 * restarts even if isCardShowDue then returns false.
	 */
	private boolean isOneTapCardMatched(int cardType) {
		try {
			if(!isOneTapStopDismissed()
                    && BAAccessibilityManager.getInstance().getNotAllowedReason(context) == Constants.ACCESSIBILITY_NOT_ALLOW_REASON.SUPPORTED
					&& !BAAccessibilityManager.getInstance().isAccessibilityEnabled(context)
					&& !isWithinFrequencyCap("action_accessibility_time_stamp"))
				  {

				return isCardShowDue("extra_one_tap_show_frequency", cardType,864000000L );
			}
		}catch (Exception e){

		}
		return false;
	}

	/**
	 * Throttle used by the data limit and one-tap cards. It shows when no positive time is stored,
	 * or when strictly more than interval ms have passed, and then records the current time, so
	 * each true result starts the next interval. Example: with an interval of 864,000,000 ms, a
	 * last show 11 days ago gives true and exactly 10 days gives false.
	 */
	private boolean isCardShowDue(String cardTotalFrequencyName, int cardType, long interval) {
		DebugLog.debug("ReportRulesImp","cardShowFrequency cardType="+cardType);
		boolean show;
		
		long lastTime = ActionRecorder.getLong(context, cardTotalFrequencyName);
		long currTime = System.currentTimeMillis();
		show = lastTime <= 0 || (lastTime > 0 && (currTime - lastTime > interval));
		if(show){
            ActionRecorder.putLong(context,cardTotalFrequencyName,currTime);
			DebugLog.debug("ReportRulesImp","cardShowFrequency cardType="+cardType+"; true");
    	}
		
		return show;
	}
	
	/**
	 * The timing of the ad card is decided entirely by AdsUtils.
	 */
	private boolean isAdCardMatched(){
		return AdsUtils.isTimeToShowAds(context);
	}
	/**
	 * The second ad card has no condition of its own; showCards checks it only after at least one
	 * regular card matched.
	 */
	private boolean isSecondAdCardMatched(){
		return true;
	}

	/**
	 * Image gallery card: skipped while dismissed. Otherwise it matches when the similar images in
	 * all duplicate groups plus the blurry photos reach 20, or failing that when deleted images
	 * total at least 52,428,800 bytes (50 MiB). A match is then limited to once per 432,000,000 ms
	 * (5 days). Example: groups of 8 and 6 plus 7 blurry photos give 21 and qualify.
	 */
	private boolean isImageGalleryCardMatched(int cardType) {
		boolean isIngore = isDismissalIgnored("action_dismissal_rule_image_gallery_enable_time",
                "action_user_dismissal_image_gallery_freq");
		if(isIngore){
			return  false;
		}
		ImageHashDao table = new ImageHashDao(context);
		int similarCount = 0;
		Map<ImageInfo, List<ImageInfo>> similarImages = table.getDuplicateGroups();
		for(Map.Entry<ImageInfo,List<ImageInfo>> entry:similarImages.entrySet()){
			similarCount += entry.getValue().size();
		}
		DebugLog.debug("ReportRulesImp", "ReportConfig.CARD_TYPE_IMAGE_GALLERY cardType="+CARD_TYPE_IMAGE_GALLERY+";similarCount="+similarCount

				+";table.queryBlurryPhotoNum()="+table.countBlurryPhotos());

		boolean show = similarCount+table.countBlurryPhotos()>= 20;
		
		if(!show){
			List<ImageInfo> deleteImages = table.getDeletedImages();
			long revoverySize = 0;
			for(ImageInfo info:deleteImages){
				revoverySize += info.getSize();
			}
			DebugLog.debug("ReportRulesImp", "ReportConfig.CARD_TYPE_IMAGE_GALLERY cardType="+CARD_TYPE_IMAGE_GALLERY+";revoverySize="
										+revoverySize);
			show = revoverySize>=52428800L;
		}

        if(show){
        	return isCardShowDueIncludingFirstTime("extra_image_clean_up_photos_card_show_frequency", cardType,432000000L );
        }
        return false;
	}

	/**
	 * Image feature card: needs WRITE_EXTERNAL_STORAGE, no active dismissal, at least one JPEG or
	 * PNG in external MediaStore and an empty image hash table, followed by a 5-day throttle. The
	 * cursor is used only for its row count and is closed right after.
	 */
	private boolean isImageFeatureCardMatched(int cardType){
		if(! PermissionUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			return false;
		}
		boolean ignore = isDismissalIgnored("action_dismissal_rule_image_feature_enable_time",
				"action_user_dismissal_image_feature_freq");
		if(ignore){
			return false;
		}
		Uri images=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor imagescursor = context.getContentResolver().query(images,null, MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/png" },
				MediaStore.Images.ImageColumns.DATE_MODIFIED);
		
		int imageCount = imagescursor.getCount();
		imagescursor.close();
		DebugLog.debug("ReportRulesImp", "show image fearue card count="+imageCount);
		
		if(imageCount<=0){
			return false;
		}
		
		ImageHashDao table = new ImageHashDao(context);
		DebugLog.debug("ReportRulesImp", "show image fearue card table count="+table.countAll());
		
		// Any row already in the hash table suppresses the card.
		if(table.countAll() > 0){
			return false;
		}
		
		DebugLog.debug("ReportRulesImp", "show image fearue card key=" + ReportConfig.EXTRA_IMAGE_FEATURE_CARD_SHOW_FREQUENCY
							+";type="+cardType);
		return isCardShowDueIncludingFirstTime(ReportConfig.EXTRA_IMAGE_FEATURE_CARD_SHOW_FREQUENCY, cardType,432000000L );
	}
	
	/**
	 * Like isCardShowDue, but it shows when the stored time is exactly 0 and compares inclusively,
	 * so exactly interval ms after the last show already qualifies. A negative stored time also
	 * passes, because the elapsed value then exceeds the current time. The current time is
	 * recorded on success.
	 */
	private boolean isCardShowDueIncludingFirstTime(String cardTotalFrequencyName, int cardType, long interval) {

			DebugLog.debug("ReportRulesImp","cardShowFrequencyIncludeFirstTime key=" + ReportConfig.EXTRA_IMAGE_FEATURE_CARD_SHOW_FREQUENCY+";type="+cardType);
			boolean show;
			
			long lastTime = ActionRecorder.getLong(context, cardTotalFrequencyName);
			long currTime = System.currentTimeMillis();
			show = lastTime == 0 || (currTime - lastTime >= interval);
			if(show){
                ActionRecorder.putLong(context,cardTotalFrequencyName,currTime);
				DebugLog.debug("ReportRulesImp","cardShowFrequencyIncludeFirstTime key=" + ReportConfig.EXTRA_IMAGE_FEATURE_CARD_SHOW_FREQUENCY+";type="+cardType+"; card show true");
			}
			
			return show;
	}

	private boolean isOneTapStopDismissed() {
		return isDismissalIgnored("action_dismissal_rule_one_tap_stop_enable_time",
                "action_user_dismissal_one_tap_stop_freq");
	}

	/**
	 * Dispatches one card type to its rule and logs the elapsed milliseconds. Several rules write
	 * ActionRecorder state (show times, the memory priority flag, caches), so checking the same
	 * card twice in one pass can change the second answer. Unknown types give false.
	 */
	private boolean checkCardCondition(int cardType) {
		boolean check = false;
        long timeStamp = System.currentTimeMillis();
		switch (cardType) {
		case CARD_TYPE_MEMORY:
			check = isMemoryCardMatched();
			break;
		case CARD_TYPE_COOL_DOWN_DEVICE:
			check = isCoolDownCardMatched();
			break;
		case CARD_TYPE_STORAGE_JUNK_FILE:
			check = isStorageJunkMatched();
			break;
		case CARD_TYPE_STORAGE_AD_JUNK:
			check = isAdJunkMatched();
			break;
		case CARD_TYPE_BATTERY_ADJUST_SENSORS:
			check = isBatteryAdjustMatched();
			break;
		case CARD_TYPE_BATTERY_STOPPING_APPS:
			check = isBatteryStoppingAppsMatched();
			break;
		case CARD_TYPE_DATA_LIMIT:
			check = isDataLimitCardMatched(cardType);
			break;
			case CARD_TYPE_DATA_USAGE:
				check = isDataUsageCardMatched(cardType);
				break;
			case CARD_TYPE_STORAGE_REMOVE_UNUSED_APP:
				check = isUnusedAppCardMatched(cardType);
				break;

			case CARD_TYPE_ENABLE_ONE_TAP_STOP:
				check = isOneTapCardMatched(cardType);
				break;
			case CARD_TYPE_AD:
				check = isAdCardMatched();
				break;
		    case CARD_TYPE_IMAGE_GALLERY:
			    check = isImageGalleryCardMatched(cardType);
			    break;
			case CARD_TYPE_IMAGE_FEATURE:
				check = isImageFeatureCardMatched(cardType);
				break;
			case CARD_TYPE_SECOND_AD:
				check = isSecondAdCardMatched();
				break;
            // App usage permission card: matches on Android 6.0 or later when the app lacks the
            // GET_USAGE_STATS app-op for its own uid and package; on earlier versions it never
            // matches.
            case CARD_TYPE_APP_USAGE_PERMISSION:
                if (PermissionUtils.isMarshmallowOrLater() && !PermissionUtils.hasAppOpsPermission(context,
                        android.os.Process.myUid(), context.getPackageName(), AppOpsManager.OPSTR_GET_USAGE_STATS)) {
                    check = true;
                }
                break;

		default:
			break;
		}
		DebugLog.debug("card_time_consum","time="+(System.currentTimeMillis()-timeStamp)+";card type="+cardType);

		return check;
	}

	/**
	 * Card types evaluated in the main pass of showCards. The ad, second ad and tips types are
	 * absent here, so they reach listeners only through their own passes.
	 */
	protected boolean isCardTypeSupported(int cardType) {
		switch (cardType) {
		case CARD_TYPE_MEMORY:
		case CARD_TYPE_COOL_DOWN_DEVICE:
		case CARD_TYPE_STORAGE_JUNK_FILE:
		case CARD_TYPE_STORAGE_AD_JUNK:
		case CARD_TYPE_BATTERY_ADJUST_SENSORS:
		case CARD_TYPE_BATTERY_STOPPING_APPS:
		case CARD_TYPE_DATA_LIMIT:
		case CARD_TYPE_DATA_USAGE:
		case CARD_TYPE_STORAGE_REMOVE_UNUSED_APP:
		case CARD_TYPE_ENABLE_ONE_TAP_STOP:
		case CARD_TYPE_IMAGE_GALLERY:
		case CARD_TYPE_IMAGE_FEATURE:
        case CARD_TYPE_APP_USAGE_PERMISSION:
			return true;

		default:
			return false;
		}
	}
	/**
	 * Caches the current temperature and level from BatteryStatusManager in ActionRecorder, so the
	 * cool-down rule can read them later without a live query.
	 */
	@Override
	public void onBatteryChanged() {
        ActionRecorder.putInt(context, "extra_battery_temperature",
				BatteryStatusManager.getInstance(context.getApplicationContext()).getBatteryInfo().temperature);
        ActionRecorder.putInt(context, "extra_battery_level",
				BatteryStatusManager.getInstance(context.getApplicationContext()).getBatteryInfo().level);
	}

	/**
	 * Same caching as onBatteryChanged, but takes the values from the delivered BatteryInfo2.
	 */
	@Override
	public void onBatteryInfo(BatteryMonitor.BatteryInfo2 battery) {
		ActionRecorder.putInt(context, "extra_battery_temperature", battery.temperature);
        ActionRecorder.putInt(context, "extra_battery_level", battery.level);
	}

	private int getBatteryTemperature(){
		return ActionRecorder.getInt(context, "extra_battery_temperature");
	}
	/**
	 * Readable card type name for log lines; unknown types give an empty string.
	 */
	private String getCardTypeName(int cardType){
		String name="";
		switch (cardType) {
		case CARD_TYPE_MEMORY:
			name = "CARD_TYPE_MEMORY";
			break;
		case CARD_TYPE_COOL_DOWN_DEVICE:
			name = "CARD_TYPE_COOL_DOWN_DEVICE";
			break;
		case CARD_TYPE_STORAGE_JUNK_FILE:
			name = "CARD_TYPE_STORAGE_JUNK_FILE";
			break;
		case CARD_TYPE_STORAGE_AD_JUNK:
			name = "CARD_TYPE_STORAGE_AD_JUNK";
			break;
		case CARD_TYPE_BATTERY_ADJUST_SENSORS:
			name = "CARD_TYPE_BATTERY_ADJUST_SENSORS";
			break;
		case CARD_TYPE_BATTERY_STOPPING_APPS:
			name = "CARD_TYPE_BATTERY_STOPPING_APPS";
			break;
		case CARD_TYPE_DATA_LIMIT:
			name = "CARD_TYPE_DATA_LIMIT";
			break;
		case CARD_TYPE_DATA_USAGE:
			name = "CARD_TYPE_DATA_USAGE";
			break;
		case CARD_TYPE_STORAGE_REMOVE_UNUSED_APP:
			name = "CARD_TYPE_STORAGE_REMOVE_UNUSED_APP";
			break;
		case CARD_TYPE_ENABLE_ONE_TAP_STOP:
			name = "CARD_TYPE_ENABLE_ONE_TAP_STOP";
			break;
		case CARD_TYPE_AD:
			name = "CARD_TYPE_AD";
			break;
		case CARD_TYPE_IMAGE_GALLERY:
			name = "CARD_TYPE_IMAGE_GALLERY";
			break;
		case CARD_TYPE_IMAGE_FEATURE:
			name = "CARD_TYPE_IMAGE_FEATURE";
			break;
        case CARD_TYPE_APP_USAGE_PERMISSION:
            name = "CARD_TYPE_APP_USAGE_PERMISSION";
            break;
		case CARD_TYPE_TIPS:
			name = "CARD_TYPE_TIPS";
			break;
		case CARD_TYPE_SECOND_AD:
			name = "CARD_TYPE_SECOND_AD";
			break;
		default:
			break;
		}
		return name;
	}

	/**
	 * Evaluates a scene in three passes over its card ids. Ad cards come first and are notified at
	 * once when they match. Next, every supported type is checked and matches are collected in
	 * array order. Last, second ad cards are checked, but only if a supported card matched.
	 * Example: ids [AD, MEMORY, SECOND_AD] with only MEMORY matching notify MEMORY and then
	 * SECOND_AD, plus AD first if its own rule passes.
	 */
	private void showCards(int sceneType) {
		List<Integer> cardIds = new ArrayList<Integer>();
		int cardArray[] = getCardIdsByScene(sceneType);
		for (int i = 0; i < cardArray.length; i++) {
			if (isAdCardType(cardArray[i])) {
				long before = System.currentTimeMillis();
				boolean isMatch = checkCardCondition(cardArray[i]);
				DebugLog.debug("Ads performance", "check condition spent: " + (System.currentTimeMillis() - before) + "ms, CardType: " + getCardTypeName(cardArray[i]) + ", isMatch = " + isMatch);
				if (isMatch) {
					notifyListeners(cardArray[i],true);
				}
			}
		}
		boolean aboveFalse = false;
		for (int i = 0; i < cardArray.length; i++) {
			if (isCardTypeSupported(cardArray[i])) {
				long before = System.currentTimeMillis();
				boolean isMatch = checkCardCondition(cardArray[i]);
				DebugLog.debug("Ads performance", "check condition spent: " + (System.currentTimeMillis() - before) + "ms, CardType: " + getCardTypeName(cardArray[i]) + ", isMatch = " + isMatch);
				if (isMatch) {
					cardIds.add(cardArray[i]);
					aboveFalse = true;
				}
			}
		}
		// aboveFalse records whether any supported card matched; when none did, the tips card is
		// notified so listeners still get one card.
		if (!aboveFalse) {
			cardIds.add(CARD_TYPE_TIPS);
		}
		for (int cardType : cardIds) {
			DebugLog.debug("Ads performance", "NotifyShow: " + getCardTypeName(cardType));
			notifyListeners(cardType,true);
		}
		if (aboveFalse) {
			for (int i = 0; i < cardArray.length; i++) {
				if (isSecondAdCardType(cardArray[i])) {
					boolean isMatch = checkCardCondition(cardArray[i]);
					if (isMatch) {
						notifyListeners(cardArray[i],true);
					}
				}
			}
		}
	}
	private boolean isAdCardType(int cardType){
		return CARD_TYPE_AD == cardType;
	}
	private boolean isSecondAdCardType(int cardType){
		return CARD_TYPE_SECOND_AD == cardType;
	}
	/**
	 * Resets the three state flags on the calling thread, then runs showCards on a background
	 * executor. The method therefore returns before any card is evaluated, and callbacks arrive on
	 * the background thread.
	 */
	public void showReportCard(final int sceneType) {
		pendingFlag =false;
		checkedFlag =false;
		notifiedFlag =false;
		BackgroundExecutors.runInBackground(new Runnable() {
			@Override
			public void run() {
				if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
					DebugLog.debug("Thread_detect", "showReportCardRule name=" + Thread.currentThread().getName()
							+ ";id=" + Thread.currentThread().getId());
				}

				showCards(sceneType);
			}
		});
	}

	/**
	 * Adds a callback to the listeners.
	 */
	public void addListener(ReportCardCallback reportCardCallback) {
		// Null callbacks and callbacks already registered are ignored, so each callback is
		// notified once per card.
		if (reportCardCallback != null && listeners != null) {
			if (!listeners.contains(reportCardCallback)) {
				listeners.add(reportCardCallback);
			}
		}
	}

	/**
	 * Removes a callback from the listeners.
	 */
	public void removeListener(ReportCardCallback reportCardCallback) {
		// A callback that is not registered is ignored.
		if (reportCardCallback != null && listeners != null) {
			if (listeners.contains(reportCardCallback)) {
				listeners.remove(reportCardCallback);
			}
		}
	}

	/**
	 * notify listeners.
	 */
	protected void notifyListeners(int cardType,boolean show) {
		// Iterates a copy taken under the list's lock, so a listener added or removed
		// concurrently does not interfere. Callbacks run on the background thread.
		List<ReportCardCallback> snapshot;
		synchronized (listeners) {
			snapshot = new ArrayList<ReportCardCallback>(listeners);
		}
		for (ReportCardCallback reportCardCallback : snapshot) {
			reportCardCallback.onCardStateChanged(cardType,show);
		}

	}

}
