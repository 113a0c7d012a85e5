package com.zenrivio.batteryadvisor.networkschedule;

import android.content.Context;
import android.util.Log;

import com.zenrivio.batteryadvisor.setting.DeviceManager;
import com.zenrivio.batteryadvisor.setting.SettingControl;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.monitor.ScreenStateMonitor;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;

/**
 * For user set sync data attributes and user can see working result
 * 
 */
public class SyncDataManager {
	/**
	 * Lazily created under the synchronized getInstance.
	 */
	private static SyncDataManager instance = null;
	/**
	 * app context
	 */
	private Context appContext;
	/**
	 * indicate sync data schedule status
	 */
	private boolean syncStarted = false;
	
	/**
	 * Network type saved at screen-off, using the NetworkUtils codes. 3 means nothing is saved.
	 */
	private int networkState = 3;
	/**
	 * indicate the sync schedule is do awith
	 */
	private boolean syncScheduled = false;
	/**
	 * indicate the data schedule is do with
	 */
	private boolean dataScheduled = false;

	/**
	 * private constructor
	 */
	private SyncDataManager(Context context) {
		appContext = context.getApplicationContext();
	}
	
	public static synchronized SyncDataManager getInstance(
			Context context) {
		if (instance == null) {
			instance = new SyncDataManager(context);
		}
		return instance;
	}
	
	public boolean isSyncStarted() {
		return syncStarted;
	}

	/**
	 * Sync runs off screen events: screen off sets up sync, and screen on cancels it.
	 */
	public void startSyncData() {
		syncStarted = true;
		ScreenStateMonitor screenStateMonitor = ScreenStateMonitor
				.getInstance(appContext);
		screenStateMonitor.addListener(monitorListener);
		DebugLog.debug("SyncDataManager", "----badebug----startSyncData----");
	}

	/**
	 * Does nothing if not started. Otherwise it removes the listener and cancels both schedules.
	 */
	public void stopSyncData() {
		if(syncStarted){
			ScreenStateMonitor screenStateMonitor = ScreenStateMonitor
					.getInstance(appContext);
			screenStateMonitor.removeListener(monitorListener);
			syncStarted = false;
			cancelSyncData();
			DebugLog.debug("SyncDataManager", "----badebug----stopSyncData----");
		}
		
	}

    /**
     * Requires a threshold to be set and a wifi or mobile connection, either live or saved. When
     * sync is already scheduled, it is re-registered to restart the timer.
     */
    protected void setupSyncData() {
    	if(BaConfig.getSyncDataThreshold(appContext)!=Integer.MAX_VALUE
    			&&(NetworkUtils.getNetworkType(appContext) == 1
				|| NetworkUtils.getNetworkType(appContext) == 2
				|| networkState == 1
				|| networkState == 2)){
    		if(!syncScheduled){
    			this.registerSyncDataSchedule();
    			syncScheduled= true;
    			DebugLog.debug("SyncDataManager", "----badebug----setupSyncData");
    		}else{
    			this.unregisterSyncDataSchedule();
    			this.registerSyncDataSchedule();
    			DebugLog.debug("SyncDataManager", "----badebug----setupSyncData");
    		}
    	}
    }

    /**
     * Always cancels the data schedule, even when no sync was scheduled.
     */
    protected void cancelSyncData() {
    	if(syncScheduled){
    		this.unregisterSyncDataSchedule();
    		syncScheduled = false;
    		DebugLog.debug("SyncDataManager", "----badebug----cancelSyncData");
    	}
    	this.cancelDataSchedule();
    }
	
	private ScreenStateMonitor.ScreenListener monitorListener = new ScreenStateMonitor.ScreenListener() {

		@Override
		public void onStateChanged(boolean screenOn) {
			// Screen on restores the network first, then clears the saved state. Reversed, the
			// restore would see state 3 and do nothing.
			if (screenOn) {
				cancelSyncData();
				resetNetworkState();
			} else {
				// The state is saved before setup, because setupSyncData and the later data
				// schedule read networkState.
				saveNetworkState();
				setupSyncData();
			}
		}
	};
	/*********************Sync data related operation********************/
	/**
	 * 
	 * register sync data schedule
	 */
	public void registerSyncDataSchedule(){
		// Any existing entry under the same key is removed before setting, so the key holds one
		// schedule.
		ScheduleManager manager = new ScheduleManagerDelegate(appContext);
		// If the alarm has not been cancelled, we need to cancel it first.
		if (null != manager.get("mfe.schedule.ba.syncdata"))
			manager.remove("mfe.schedule.ba.syncdata");
		DebugLog.debug("SyncDataManager", "----badebug----registerSyncDataSchedule");
		ScheduleTrigger trigger = new SyncMinutesTrigger();	
		ScheduleReminder reminder = new SyncDataReminder();
		ScheduleManagerDelegate alarm = new ScheduleManagerDelegate(appContext);
		alarm.set("mfe.schedule.ba.syncdata", trigger, reminder);
    }
	/**
	 * 
	 * unregister sync data schedule
	 */
	public void unregisterSyncDataSchedule(){
		// Unregistering replaces the entry with a PausedTrigger rather than leaving the key empty.
		ScheduleManager manager = new ScheduleManagerDelegate(appContext);
		DebugLog.debug("SyncDataManager", "----badebug----unregisterSyncDataSchedule");
		// If the alarm has not been cancelled, we need to cancel it first.
		if (null != manager.get("mfe.schedule.ba.syncdata"))
			manager.remove("mfe.schedule.ba.syncdata");
		
		ScheduleTrigger trigger = new PausedTrigger();	
		ScheduleReminder reminder = new SyncDataReminder();
		ScheduleManagerDelegate alarm = new ScheduleManagerDelegate(appContext);
		alarm.set("mfe.schedule.ba.syncdata", trigger, reminder);
    }
	
	/*********************Data schedule related operation********************/
	public void setupDataSchedule(){
		DebugLog.debug("SyncDataManager", "----badebug----setupDataSchedule");
		this.closeNetworkAndRegisterDataSchedule();
		dataScheduled = true;
	}
	
	/**
	 * Restores the network only if a data schedule was set up.
	 */
	public void cancelDataSchedule(){
		if(dataScheduled){
			DebugLog.debug("SyncDataManager", "----badebug----cancelDataSchedule");
			this.unregisterDataSchedule();
			this.smartRestoreNetworkState();
			dataScheduled = false;
		}
	}
	/**
	 * 
	 * save network state if none is saved yet
	 */
	private void saveNetworkState(){
		// Only the first screen-off after a reset records the type, so a later screen-off keeps
		// the original state.
		if(networkState ==3){
			networkState = NetworkUtils.getNetworkType(appContext);
		}
		DebugLog.debug("SyncDataManager", "----badebug----saveNetworkState----network_state="+networkState);
	}
	/**
	 * 
	 * close network and register data schedule
	 */
	private void closeNetworkAndRegisterDataSchedule(){
		// Acts only for saved state 1 (wifi) or 2 (mobile). A failed setting is logged and the
		// schedule is still registered.
		DeviceManager manager = DeviceManager.getInstance(appContext);
	    DebugLog.debug("SyncDataManager", "----badebug----closeNetworkAndRegisterDataSchedule");
	    //saved state is wifi: set wifi and mobile data state
		if(networkState == 1){
			SettingControl wifiControl = manager.findToggle("wifi");
			try {
				wifiControl.setState(Integer.valueOf(65536));
			} catch (Exception e) {
				if (DebugLog.isLoggable("SyncDataManager", Log.DEBUG))
		        {
		            DebugLog.debugThrowable("SyncDataManager", "set wifi state error!", e);
		        }
			}
			SettingControl dataContrl = manager.findToggle("data");
			try {
				dataContrl.setState(Integer.valueOf(65536));
			} catch (Exception e) {
				if (DebugLog.isLoggable("SyncDataManager", Log.DEBUG))
		        {
		            DebugLog.debugThrowable("SyncDataManager", "set data state error!", e);
		        }
			}
			this.registerDataSchedule();
		}
		//saved state is mobile network: set mobile data state
		else if(networkState == 2){
			SettingControl dataContrl = manager.findToggle("data");
			try {
				dataContrl.setState(Integer.valueOf(65536));
			} catch (Exception e) {
				if (DebugLog.isLoggable("SyncDataManager", Log.DEBUG))
		        {
		            DebugLog.debugThrowable("SyncDataManager", "set data state error!", e);
		        }
			}
			this.registerDataSchedule();
		}
    }
	/**
	 * 
	 * register data schedule
	 */
	private void registerDataSchedule(){
		// Entries are keyed by name, and any previous data schedule is removed first.
		ScheduleManager manager = new ScheduleManagerDelegate(appContext);
		// If the alarm has not been cancelled, we need to cancel it first.
		if (null != manager.get("mfe.schedule.ba.dataschedule"))
			manager.remove("mfe.schedule.ba.dataschedule");
		DebugLog.debug("SyncDataManager", "----badebug----registerDataSchedule");
		ScheduleTrigger trigger = new MinutesTrigger();	
		ScheduleReminder reminder = new DataScheduleReminder();
		ScheduleManagerDelegate alarm = new ScheduleManagerDelegate(appContext);
		alarm.set("mfe.schedule.ba.dataschedule", trigger, reminder);
    }
	/**
	 * 
	 * unregister data schedule
	 */
	private void unregisterDataSchedule(){
		// Like the sync version, the key is left holding a PausedTrigger.
		ScheduleManager manager = new ScheduleManagerDelegate(appContext);
		DebugLog.debug("SyncDataManager", "----badebug----unregisterDataSchedule");
		// If the alarm has not been cancelled, we need to cancel it first.
		if (null != manager.get("mfe.schedule.ba.dataschedule"))
			manager.remove("mfe.schedule.ba.dataschedule");
		ScheduleTrigger trigger = new PausedTrigger();	
		ScheduleReminder reminder = new DataScheduleReminder();
		ScheduleManagerDelegate alarm = new ScheduleManagerDelegate(appContext);
		alarm.set("mfe.schedule.ba.dataschedule", trigger, reminder);
    }
	/*********************Item operation********************/
	/**
	 * 
	 * smart restore network state
	 */
	private void smartRestoreNetworkState(){
		// Each setState sits in its own try, so one failure does not skip the others.
		DeviceManager manager = DeviceManager.getInstance(appContext);
		DebugLog.debug("SyncDataManager", "----badebug----smartRestoreNetworkState");
	    //saved state is wifi or mobile network: restore wifi and mobile data state
		if(networkState == 1 || networkState == 2){

			try {
				SettingControl wifiControl = manager.findToggle("wifi");
				wifiControl.setState(Integer.valueOf(1));
			} catch (Exception e) {
				if (DebugLog.isLoggable("SyncDataManager", Log.DEBUG))
		        {
		            DebugLog.debugThrowable("SyncDataManager", "set wifi state error!", e);
		        }
			}
			try {
				SettingControl dataContrl = manager.findToggle("data");
				dataContrl.setState(Integer.valueOf(1));
			} catch (Exception e) {
				if (DebugLog.isLoggable("SyncDataManager", Log.DEBUG))
		        {
		            DebugLog.debugThrowable("SyncDataManager", "set data state error!", e);
		        }
			}
			if(networkState == 1)
				DebugLog.debug("SyncDataManager", "----badebug----smartRestoreNetworkState----wifi----WIFI_CONNECT");
		}
    }
	/**
	 * reset networkstate
	 */
	private void resetNetworkState(){
		// Back to 3, so the next screen-off saves a fresh state.
		networkState = 3;
	}
	
}
