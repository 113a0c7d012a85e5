/*
 * Tracks battery state and turns it into remaining discharge time or charge time for listeners.
 * BatteryInfoReceiver, registered by start, feeds each changed record into updateStatus.
 * updateStatus applies the record on a new thread and posts a message code to StatusHandler, whose
 * notify methods send a local broadcast and call each registered BatteryTimeListener. Remaining
 * time comes from one of three algorithms chosen by setAlgorithm: stored per-level times (1), the
 * TimeCalculator estimate (2) or DrainRateUtil's mean drain rate (3). Hog-app adjustments, and for
 * 1 and 3 also setting-change adjustments, are added to the result.
 */
package com.zenrivio.remaintimelib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.batteryadvisor.clouddata.drainrate.DrainRateUtil;
import com.zenrivio.batteryadvisor.contribution.TimeCalculator;
import com.zenrivio.batteryadvisor.contribution.TimeEstimator;
import com.zenrivio.batteryadvisor.setting.DeviceManager;
import com.zenrivio.batteryadvisor.setting.SettingControl;
import com.zenrivio.batteryadvisor.setting.ToggleListener;
import com.zenrivio.batteryoptimizer.event.AppEventHub;
import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.remaintimelib.db.BatteryDbHelper;
import com.zenrivio.remaintimelib.db.BatteryRecord;
import com.zenrivio.remaintimelib.listener.BatteryStateListener;
import com.zenrivio.remaintimelib.listener.BatteryTimeListener;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class RemainTimeManager implements ToggleListener, TimeCalculator.Listener, AppEventHub.Listener {

	/**
	 * weight per unit of setting change, applied to the discharging time
	 */
	private static class ExtendWeights {

		/**
		 * Keys are the setting names handled by sensorExtendTime; a key missing from the table
		 * yields no extension.
		 */
		private static HashMap<String, Double> weights = new HashMap<String, Double>();

		static {
			weights.put("wifi", 0.10);
			weights.put("data", 0.10);
			weights.put("bt", 0.06);
			weights.put("vibrate", 0.02);
			weights.put("brightness", 0.0007843137254901962);
			weights.put("timeout", 1.1111111111111112e-07);
			weights.put("sync", 0.02);
			weights.put("grayscale", 0.04);
		}

		public static HashMap<String, Double> getWeights() {
			return weights;
		}
	}
	
	// battery real data: current level, what you see in the status bar;
	private int batteryLevel = 0;
	/**
	 * Holds a BatteryManager status code, taken from the last applied record or from
	 * setAlgorithm's sticky read.
	 */
	private int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    /**
     * In ms; it is replaced only when the database returns a nonzero per-level time, so otherwise
     * the previous value stays.
     */
    private long chargingTime = 0;
	/**
	 * In ms. Algorithm 1 returns it directly, and sensorExtendTime scales every setting weight by
	 * it.
	 */
	private long dischargingTime = 0;
	/**
	 * Stays -1 until the first record arrives; 0 means on battery, which is treated as discharging
	 * whatever the status says.
	 */
	private int pluggedType = -1;

	/**
	 * Sum in ms of onEvent extensions; may be negative; resetAdjustment sets it back to 0.
	 */
	private long hogAppsAdjustment = 0;

	/**
	 * Volatile so that getInstance's double-checked locking sees a fully built instance.
	 */
	private static volatile RemainTimeManager instance = null;
	private Context context;
	/**
	 * The same database the receiver writes level changes into; a result of 0 from its compute
	 * methods is treated here as no estimate.
	 */
	private BatteryDbHelper rateEstimator;

	private TimeCalculator batteryMonitor;

	private BatteryInfoReceiver receiver;
	/**
	 * Read and written under this object's monitor, both in start and stop and in start's
	 * background task.
	 */
	private boolean started = false;
	
	private AtomicBoolean lowBattery = new AtomicBoolean(false);

	/**
	 * Incremented on the caller's thread as each UpdateStatusThread is built, so a later record
	 * always gets a higher number.
	 */
	private final AtomicLong updateSequence = new AtomicLong();
	private final Object updateLock = new Object();
	// sequence of the newest applied record, guarded by updateLock
	private long appliedSequence = 0;

	/**
	 * The notify methods iterate snapshot() and treat a null snapshot as having no listeners.
	 */
	private ItemCollection<BatteryTimeListener> callbacks = new UniqueItemList<BatteryTimeListener>();
    /**
     * Stays null until start's background task has run.
     */
    private Handler handler;
    
    /**
     * Guarded by its own monitor; setLowBattery copies it under that lock and calls the listeners
     * outside it.
     */
    private List<BatteryStateListener> lowBatteryListeners = new LinkedList<BatteryStateListener>();

    // last known value of each observed setting
    private Map<String, Object> sensorStates;
    
    /**
     * Its total is added to the remaining time in algorithms 1 and 3 only.
     */
    private SensorAdjustmentStore sensorAdjustments;
    
    /**
     * Used until setAlgorithm picks another; values 1, 2 and 3 select the branches in
     * getRemainingTime and estimateTime.
     */
    final private int defaultAlgorithm = 2;
	private int algorithmType = defaultAlgorithm;

	/**
	 * Battery level at the last setting change, persisted under "start_level"; 0 means none is
	 * pending.
	 */
	private int startLevel = 0;
	
	private Object startLevelLock = new Object();
	
	/**
	 * Only the first caller's context is used; contexts passed on later calls are ignored.
	 */
	public static RemainTimeManager getInstance(Context context) {
		if (instance == null) {
			synchronized (RemainTimeManager.class) {
				if (instance == null) {
					instance = new RemainTimeManager(context);
				}
			}
		}

		return instance;
	}

	private RemainTimeManager(Context context) {
	    
	    
		this.context = context.getApplicationContext();
	
		rateEstimator = BatteryDbHelper.getInstance(context);
		
		batteryMonitor = TimeEstimator.getInstance(this.context).getCalculator();
		
		sensorStates = new HashMap<String, Object>();
		// Baselines are captured before any setting listener is registered, so the first change is
		// measured from the state at creation.
		saveSensorStates(this.context);
		
		sensorAdjustments = new SensorAdjustmentStore(this.context);
		
		synchronized (startLevelLock) {
			SharedPreferences sp = this.context.getSharedPreferences("batteryremaintime_pref", Context.MODE_PRIVATE );
			// Restoring the level from preferences lets a pending adjustment reset survive a
			// process restart.
			startLevel = sp.getInt("start_level", 0);
			
		}
	}

	/**
	 * Only the first call has an effect until stop. started is set at once, but registration
	 * happens later on TaskRunner, and the task checks the flags again.
	 */
	public void start() {
		synchronized (this) {
			if (started == false) {
			
				TaskRunner.execute(new Runnable(){
					@Override
					public void run() {
						
						synchronized (RemainTimeManager.this) {
						// A stop before this runs leaves started false, and a restart after stop
						// finds receiver already set, so the receiver is never registered twice.
						if (!started || receiver != null) {
							return;
						}
						receiver = new BatteryInfoReceiver();
						IntentFilter intentFilter = new IntentFilter();
						intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
						intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
						intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
						
						context.registerReceiver(receiver, intentFilter);
						handler = new StatusHandler();
						
						if (batteryMonitor != null) {
							batteryMonitor.start();
						}
						}
					}
				});
				
				
				started = true;
				
				AppEventHub.getInstance().addListener(this);
				
				if (DebugLog.isLoggable("BatteryRemainTime", Log.DEBUG)) {
					DebugLog.debug("BatteryRemainTime", "Battery reamin time lib started.");
				}
			}
		}
	}

	/**
	 * The AppEventHub listener is removed even when the manager was not started.
	 */
	public void stop() {
		synchronized(this) {
			if (started) {
				// Both were registered by start's task, which has not run while receiver is null.
				if (receiver != null) {
					context.unregisterReceiver(receiver);
					
					if (batteryMonitor != null) {
						batteryMonitor.stop();
					}
				}
				receiver = null;
				started = false;
				
				if (DebugLog.isLoggable("BatteryRemainTime", Log.DEBUG)) {
					DebugLog.debug("BatteryRemainTime", "Battery reamin time lib stopped.");
				}
			}
			
			AppEventHub.getInstance().removeListener(this);
		}
	}

	/**
	 * One thread per record. It applies the snapshot to the shared fields and picks the message to
	 * post.
	 */
	public class UpdateStatusThread extends Thread {
		
		private BatteryRecord statusSnapshot;
		private final long sequence;
		
		public UpdateStatusThread(BatteryRecord status) {
			super("UpdateBatteryStatusThread");
			statusSnapshot = status;
			sequence = updateSequence.incrementAndGet();
		}

		@Override
		public void run() {

			synchronized (updateLock) {
			// Example: records with sequence 5 and 6. If thread 6 runs first, appliedSequence
			// becomes 6 and thread 5 returns, so the older status never overwrites the newer one.
			if (sequence < appliedSequence) {
				return;
			}
			appliedSequence = sequence;
	        batteryLevel = statusSnapshot.getLevel();
	        batteryStatus = statusSnapshot.getStatus();
	        pluggedType = statusSnapshot.getPlugged();

	        try {
				// The discharging branch comes first, so a record with status CHARGING and plugged
				// 0 is handled as discharging.
				if (BatteryManager.BATTERY_STATUS_DISCHARGING == statusSnapshot.getStatus()
						|| BatteryManager.BATTERY_STATUS_NOT_CHARGING == statusSnapshot.getStatus()
						|| statusSnapshot.getPlugged() == 0) {

					updateDischargingTime(statusSnapshot.getLevel(), statusSnapshot.getScale());
					
					// Once the level has moved 2 or more from the level of the last setting
					// change, all sensor and hog-app adjustments are dropped.
					if (shouldResetStartLevel(statusSnapshot.getLevel())) {
						resetAdjustment();
						
					}
					
					// Exceptions, including a null handler before start's task has run, are
					// swallowed, so that update is silently dropped.
					handler.sendEmptyMessage(2);
					
				} else if (BatteryManager.BATTERY_STATUS_CHARGING == statusSnapshot.getStatus()) {

					updateChargingTime(statusSnapshot.getPlugged(), statusSnapshot.getLevel(), statusSnapshot.getScale());
					
					handler.sendEmptyMessage(1);
					
				} else if (BatteryManager.BATTERY_STATUS_FULL == statusSnapshot.getStatus()) {

					handler.sendEmptyMessage(3);
    			}
			} catch (Exception e) {}
			}
		}
		
	}

	public void updateStatus(BatteryRecord status) {
		
			new UpdateStatusThread(status).start();
	}
	
	/**
	 * Message codes: 1 charging, 2 discharging, 3 full; any other code is ignored.
	 */
	private class StatusHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				notifyCharging();
				break;
			case 2:
				notifyDischarging();
				break;
			case 3:
				notifyChargingComplete();
				break;
			}
		}
	}

	/*
	 *  algorithm to compute remaining charging time.
	 */
	private synchronized void updateChargingTime(int plugType, int level, int scale) {
		
		// Returns a per-level time in ms. Example: scale 100, level 60, per-level 90,000 gives 40
		// × 90,000 = 3,600,000 ms, which is 60 minutes.
		long timePerQuanta = rateEstimator.computeChargingTime(5, 100, plugType);
    	
		if (timePerQuanta != 0) {
			chargingTime = (scale - level) * timePerQuanta;

			if (DebugLog.isLoggable("BatteryRemainTime", Log.DEBUG)) {
				DebugLog.debug("BatteryRemainTime","Battery level: " + level + "    Charging remaining: "
						+ (chargingTime / 1000/ 60) + "mins" + "    Real time: " + currentTimeString());
			}
		}
    }

	/*
	 *  algorithm to compute remaining  time.
	 */
    private synchronized void updateDischargingTime(int level, int scale) {

    	// Per-level time in ms. Example: level 40 × 540,000 = 21,600,000 ms, which is 6 hours.
    	long timePerQuanta = rateEstimator.computeRemainingTime(5, 200);
    	
		if (timePerQuanta != 0) {
			dischargingTime = level * timePerQuanta;
			
			if (DebugLog.isLoggable("BatteryRemainTime", Log.DEBUG)) {
				DebugLog.debug("BatteryRemainTime", 
						"Battery level: " + level + "    Battery remaining: " + (dischargingTime / 1000/ 60) + "mins" +  "    Real time: " + currentTimeString());
			}	
		}
	}

	/**
	 * Runs on StatusHandler for posted messages, but addHogAppsAdjustment and onStateChanged call
	 * these notify methods directly on their own threads.
	 */
	public   void notifyChargingComplete() {
		Intent intent = new Intent("com.zenrivio.action.CHARGING_COMPLETE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        
        Collection<BatteryTimeListener> currentCallbacks = callbacks.snapshot();
        if (currentCallbacks != null) {
        	for (BatteryTimeListener callback : currentCallbacks) {
        		callback.onReset();
        	}
        }
	}

	public   void notifyCharging() {
		Intent intent = new Intent("com.zenrivio.action.CHARGING");
    	intent.putExtra("charging_time", chargingTime);
    	intent.putExtra("battery_level", batteryLevel);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        
        Collection<BatteryTimeListener> currentCallbacks = callbacks.snapshot();
        if (currentCallbacks != null) {
        	for (BatteryTimeListener callback : currentCallbacks) {
        		callback.onChargingTimeChanged(chargingTime, batteryLevel);
        	}
        }
	}

	public   void notifyDischarging() {
		Intent intent = new Intent("com.zenrivio.action.DISCHARGING");
    	intent.putExtra("remaining_time", getRemainingTime());
    	intent.putExtra("battery_level", batteryLevel);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        
        Collection<BatteryTimeListener> currentCallbacks = callbacks.snapshot();
        if (currentCallbacks != null) {
        	for (BatteryTimeListener callback : currentCallbacks) {
        		callback.onRemainingTimeChanged(getRemainingTime(), batteryLevel);
        	}
        }
	}

	/**
	 * The new listener at once gets the current state, using the same branch order as
	 * addHogAppsAdjustment; an already registered listener gets nothing.
	 */
	public  void registerCallback(BatteryTimeListener callback) {
		if ((callback != null) && !callbacks.contains(callback)) {
			
				callbacks.add(callback);
				if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
					callback.onChargingTimeChanged(chargingTime, batteryLevel);
				} else if ( 
						(batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) 
						|| (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) 
						|| pluggedType == 0) {
					callback.onRemainingTimeChanged(getRemainingTime(), batteryLevel);
				} else if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
					callback.onReset();
				}
		
		}
	}

	public  void unregisterCallback(BatteryTimeListener callback) {
		if (callback != null) {
			
				callbacks.remove(callback);
		}
	}

	public  int getBatteryStatus() {
		return batteryStatus;
	}

	public   int getBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * Returns the base time plus the adjustment, both in ms. Algorithm 2 adds only the hog-app
	 * adjustment, and any other algorithm value returns 0.
	 */
	public   long getRemainingTime() {
		//falls back to 0 when no algorithm applies
		long remainTime = 0;
		long adjustment = 0;
		
		if (algorithmType == 1) {
			remainTime = dischargingTime;
			//sensors and hog apps adjustment
			adjustment = (sensorAdjustments.getTotalAdjustment() + hogAppsAdjustment);
		} else if (algorithmType == 3) { 
			
			if (batteryLevel != 0) {
				Double mean = DrainRateUtil.getMeanDrainRate(context);
				// The cast truncates before the multiply. Example: level 50 at mean 0.2 gives 250
				// minutes, which is 15,000,000 ms; at mean 0.3, 166.67 becomes 166 minutes.
				remainTime = (long)(batteryLevel/mean)*60*1000; 
				//sensors and hog apps adjustment
				adjustment = (sensorAdjustments.getTotalAdjustment() + hogAppsAdjustment);
			} else {
				remainTime = 0;
			}
		} else if (algorithmType == 2) {
			if (batteryMonitor != null) {
				remainTime = batteryMonitor.calculateTime();
				
				adjustment = hogAppsAdjustment;
			} else {
				remainTime = 0;
			}
		}

		if (DebugLog.isLoggable("BatteryRemainTime", Log.DEBUG)) {
			DebugLog.debug("BatteryRemainTime", "getBatteryRemainingTime(), remainTime=" + remainTime + ", mSensorsAdjustment="
			+ sensorAdjustments.getTotalAdjustment() + ", mHogAppsAdjustment=" + hogAppsAdjustment + ", mBatteryLevel=" + batteryLevel
			+ ", mAlgorithmType = " + algorithmType);
		}
		
		return adjustment + remainTime;
	}

	/**
	 * settings maps setting names to candidate values. Algorithm 2 delegates to TimeEstimator,
	 * algorithms 1 and 3 use the weight table, and any other algorithm returns 0.
	 */
	public long estimateTime(Map<String, Object> settings) {
		long extendTime = 0;
		
		if (algorithmType == 2) {
			TimeEstimator estimator = TimeEstimator.getInstance(context);
			extendTime = estimator.estimateTime(settings);
		} else if (algorithmType == 1) {		
			extendTime = totalExtendTime(settings);
		} else if (algorithmType == 3) {	
			extendTime = totalExtendTime(settings);
		}
		
		return extendTime;
	}
	
	private String currentTimeString() {
		
		long currentTime = System.currentTimeMillis();  
		Date d = new Date (currentTime);  
			

		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");  

		return s.format(d);
	}

	/**
	 * Each value must be an Integer. The cast and unboxing happen outside the try, so a wrong type
	 * or a null value throws out of this method.
	 */
	public long totalExtendTime(Map<String, Object> settings) {
		long totalExtend = 0;
		for (Map.Entry<String, Object> entry : settings.entrySet()) {   
			String key = entry.getKey();
			int estimateOldState = (Integer)entry.getValue(); //setting value to estimate

			try {
			// The current state is passed as sensorExtendTime's first argument, so the delta is
			// the current value minus the requested value. Example: wifi current 1, requested 0,
			// dischargingTime 36,000,000 gives 0.10 × 1 × 36,000,000 = 3,600,000 ms.
			int actualNewState =  (Integer)DeviceManager.getInstance(context).findToggle(key).getCurrentState();
			
			if (TextUtils.equals(key, "bt") || 
								 TextUtils.equals(key, "data") ||
								 TextUtils.equals(key, "wifi")) {
					// For these three settings, bit 0x10000 is cleared from the requested value
					// before it is compared.
					estimateOldState = estimateOldState & ~0x10000;  
				}
				
					totalExtend += sensorExtendTime(key, actualNewState, estimateOldState);
				} catch (Exception e) {
					//skip settings without a matching device setting
				}
		}	
		
		DebugLog.debug("BatteryRemainTime", "totalExtend = " + totalExtend);
		return totalExtend;
	}

	/**
	 * Both states must be Integer; null fails on unboxing. The result is positive when the first
	 * state is larger and the key has a weight.
	 */
	public long sensorExtendTime(String key, Object oldState, Object newState) {
		long extendTime = 0;
		
		int estimateOldState = (Integer)oldState;
		int actualNewState = (Integer)newState;
		
		if (key != null && key.equals("brightness")) {  //brightness value 1000 is treated as 85
			if (estimateOldState == 1000) {
				estimateOldState = 85;
			};
			if (actualNewState == 1000) {
				actualNewState = 85;
			};
		}
		
		if (estimateOldState != actualNewState) {
			
			//look up a weight table here
			HashMap<String, Double> tbl = ExtendWeights.getWeights();
			if (tbl != null && tbl.containsKey(key)) {
				//delta * weight * discharging time
				extendTime = (long)(tbl.get(key) * (estimateOldState - actualNewState)
									*dischargingTime);
				
				//round to whole minutes
				extendTime = extendTime / 60000 * 60000;
			}
			
			DebugLog.debug("BatteryRemainTime", "Sensor: "+ key + " old state: " +  estimateOldState + " new state: " + actualNewState + " extend: " + extendTime);
		}
		
		return extendTime;
	}

	/**
	 * Current setting values become the new baselines, so later changes are measured from here.
	 */
	public void resetAdjustment() {
		sensorAdjustments.clearAdjustments();
		saveSensorStates(context);
		
		clearHogAppsAdjustment();
		
		DebugLog.debug("BatteryRemainTime","resetAdjustment called. Battery level : " + batteryLevel);
	}
	
	/**
	 * Adds the amount, then notifies at once according to the current state, the same way
	 * registerCallback does.
	 */
	public void addHogAppsAdjustment(long adjust) {

		if (DebugLog.isLoggable("BatteryRemainTime", Log.DEBUG)) {
			DebugLog.debug("BatteryRemainTime", "addHogAppsAdjustment(), mHogAppsAdjustment=" + hogAppsAdjustment + ", adjust=" + adjust
					+ ", mAlgorithmType = " + algorithmType);
		}

		hogAppsAdjustment += adjust;
		
		if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
			notifyCharging();
		} else if ( 
				(batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) 
				|| (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) 
				|| pluggedType == 0) {
			notifyDischarging();
		} else if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
			notifyChargingComplete();
		}
	}

	public void clearHogAppsAdjustment() {
		hogAppsAdjustment = 0;
	}

	/*
	 * called by the time calculator when its estimate changes.
	 */
	@Override
	public void onTimeChanged(long actualRemainingTime) {
		
			// The argument is ignored and the time is recomputed. Unlike the other checks, plugged
			// 0 is not enough here; only a discharging or not-charging status sends.
			if ((batteryLevel <= 100) && ((batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING)
					|| (batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING))) {
				
				long remainTime = getRemainingTime();
				
				Intent intent = new Intent("com.zenrivio.action.DISCHARGING");
				intent.putExtra("remaining_time", remainTime);
				
		    	intent.putExtra("battery_level", batteryLevel);
		        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

				Collection<BatteryTimeListener> currentCallbacks = callbacks.snapshot();
				if (currentCallbacks != null) {
					for (BatteryTimeListener callback : currentCallbacks) {
						callback.onRemainingTimeChanged(remainTime, batteryLevel);
					}
				}
			}
	}

	//update hog app.
	@Override
	public void onEvent(String packageName, int extendTime) {
		if (DebugLog.isLoggable("BatteryRemainTime", Log.DEBUG)) {
			DebugLog.debug("BatteryRemainTime", "updateAppExtendTime(), packagename=" + packageName + ", extendTime=" + extendTime + " minutes");
		}
		
    	// The long cast keeps the multiply from overflowing int; 40,000 minutes × 60,000 already
    	// exceeds the int range.
    	addHogAppsAdjustment(extendTime * (long)60000);
    		
		if (DebugLog.isLoggable("BatteryRemainTime", Log.DEBUG)) {
			DebugLog.debug("BatteryRemainTime", "updateAppExtendTime(), packagename=" + packageName + ", extendTime=" + extendTime + " minutes");
		}
	}
	
	/**
	 * The flag is set even when no listener is registered.
	 */
	public void setLowBattery(boolean isLow) {
		lowBattery.set(isLow);
		List<BatteryStateListener> currentCallbacks;
		synchronized (lowBatteryListeners) {
			if (lowBatteryListeners.isEmpty()) {
				return;
			} else {
				currentCallbacks = new LinkedList<BatteryStateListener>(lowBatteryListeners);
			}
		}
		
		for (BatteryStateListener listener : currentCallbacks) {
			listener.onStateChanged(isLow);
		}
	}
	
	//algorithm 1: basic algorithm.
	//algorithm 2: time estimation lib.
	//algorithm 3: drain rate.
	public void setAlgorithm() {
		// Once algorithm 1 is chosen, later calls return at once. Otherwise the order is: a
		// nonzero database estimate gives 1; a mean strictly between 0.10 and 0.30 with a nonzero
		// level gives 3; anything else gives 2.
		if (1 == algorithmType) {
			//do nothing for algo1.
			return;
		
		} else {

			// A null receiver returns the sticky battery intent without registering anything.
			Intent test = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			batteryLevel = test.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			batteryStatus = test.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

			Double mean = DrainRateUtil.getMeanDrainRate(context);
			
			long curEstimateTime = rateEstimator.computeRemainingTime(5, 200);
			
			if (curEstimateTime != 0) {  
			
				algorithmType = 1;
				
				if (test != null) {
					BatteryRecord tmp = new BatteryRecord();
					tmp.setLevel(batteryLevel);
					tmp.setStatus(batteryStatus);
					// Sends the sticky level and status through the normal update path, so
					// listeners are notified too.
					updateStatus(tmp);
				}	
				
				dischargingTime  = curEstimateTime * batteryLevel;
				
				
				// Algorithms 1 and 3 rely on setting listeners instead of calculator callbacks;
				// algorithm 2 does the reverse.
				batteryMonitor.removeListener(this); //do not register the listener anymore
				registerSensors(context);	
			} else if (mean > 0.10 && mean < 0.30 && batteryLevel != 0) {
				
				algorithmType = 3; //algorithm 3
				// Example: level 50 at mean 0.2 gives dischargingTime 15,000,000 ms.
				dischargingTime = (long)(batteryLevel/mean)*60*1000;
				batteryMonitor.removeListener(this); //do not register the listener anymore
				
				registerSensors(context);
			} else {
				algorithmType = 2; //algorithm 2
				batteryMonitor.addListener(this);
				
				unregisterSensors(context);	
			}

			if (DebugLog.isLoggable("BatteryRemainTime", Log.DEBUG)) {
				DebugLog.debug("BatteryRemainTime", "setAlgorithm() to " + algorithmType + ", mBatteryLevel = " + batteryLevel + ", mean = " + mean);
			}
		}
		
	}

	/**
	 * Each change to one of these eight settings arrives at onStateChanged.
	 */
	private void registerSensors(Context context) {
		DeviceManager.getInstance(context).findToggle("bt").addListener(this);
		DeviceManager.getInstance(context).findToggle("data").addListener(this);
		DeviceManager.getInstance(context).findToggle("sync").addListener(this);
		
		DeviceManager.getInstance(context).findToggle("wifi").addListener(this);
		DeviceManager.getInstance(context).findToggle("vibrate").addListener(this);
		DeviceManager.getInstance(context).findToggle("timeout").addListener(this);
		DeviceManager.getInstance(context).findToggle("brightness").addListener(this);
		
		DeviceManager.getInstance(context).findToggle("grayscale").addListener(this);
	}

	private void unregisterSensors(Context context) {
		DeviceManager.getInstance(context).findToggle("bt").removeListener(this);
		DeviceManager.getInstance(context).findToggle("data").removeListener(this);
		DeviceManager.getInstance(context).findToggle("sync").removeListener(this);
		DeviceManager.getInstance(context).findToggle("wifi").removeListener(this);
		DeviceManager.getInstance(context).findToggle("vibrate").removeListener(this);
		DeviceManager.getInstance(context).findToggle("timeout").removeListener(this);
		DeviceManager.getInstance(context).findToggle("brightness").removeListener(this);
		DeviceManager.getInstance(context).findToggle("grayscale").removeListener(this);
	}

	//remembers current setting values as the baseline for adjustments.
	private void saveSensorStates(Context context) {
		// One setting at a time, so a setting the device lacks (no Bluetooth) leaves the others'
		// baselines in place.
		for (String name : new String[] {"bt", "sync", "wifi", "vibrate", "timeout", "brightness", "grayscale", "data"}) {
			try {
				sensorStates.put(name, DeviceManager.getInstance(context).findToggle(name).getCurrentState());
			} catch (Exception e) {
				DebugLog.error("BatteryRemainTime", e.getMessage());
			}
		}
	}

	/**
	 * Returns null for a setting never captured, which makes sensorExtendTime throw;
	 * onStateChanged catches and logs it.
	 */
	private Object getSensorState(SettingControl sensor) {
		return sensorStates.get(sensor.getName());
	}

	@Override
	public void onStateChanged(SettingControl sensor) {

		Object oldState = getSensorState(sensor);
		
		try {
			long adjustment = sensorExtendTime(sensor.getName(), oldState, sensor.getCurrentState());
			sensorAdjustments.saveAdjustment(sensor.getName(), adjustment);
			
			//remember the level at which the adjustment was made
			saveStartLevel(batteryLevel);
			
			if ( batteryStatus == BatteryManager.BATTERY_STATUS_DISCHARGING ||
					batteryStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING ||
					pluggedType == 0) {
				notifyDischarging();
			}
			
			DebugLog.debug("onDeviceStatusChanged", "device: " + sensor.getName() + "  state: " + sensor.getCurrentState());
		} catch (Exception e) {
			DebugLog.error("BatteryRemainTime", e.getMessage());
		}
	}

	/**
	 * The monitor is reentrant, so shouldResetStartLevel can call this while already holding the
	 * lock; commit writes synchronously.
	 */
	private void saveStartLevel(int level) {
		synchronized (startLevelLock) {
			startLevel = level;
			
			SharedPreferences sp = context.getSharedPreferences("batteryremaintime_pref", Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("start_level", startLevel);
			editor.commit();
			
			DebugLog.debug("BatteryRemainTime", "level: " + level);
		}
	}
	
	//true once the level moved at least 2 away from the saved start level; the saved level is then cleared.
	private boolean shouldResetStartLevel(int level) {
		boolean should = false;
		
		synchronized (startLevelLock) {
			DebugLog.debug("BatteryRemainTime", "mStartLevel: " + startLevel + "level: " + level);
			// 0 counts as unset, so a setting change recorded at level 0 never triggers a reset.
			// Example: start 60 and level 59 returns false; level 58 clears the level and returns
			// true.
			if (startLevel != 0 && Math.abs(startLevel - level) >= 2) {
				saveStartLevel(0);
				should = true;
			}
		}
		return should;
	}
}
