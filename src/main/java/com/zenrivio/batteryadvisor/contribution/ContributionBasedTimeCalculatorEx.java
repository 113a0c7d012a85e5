/*
 * Estimates remaining battery time in milliseconds by dividing the remaining charge by the summed
 * drain of the device settings. contributorsMap holds one drain value per setting name, and each
 * value is written as a base weight times that setting's status. Setting listeners, a volume
 * broadcast receiver and battery callbacks update the map, recompute the time and deliver it to
 * listeners on a background task. start() registers all of these sources and stop() removes them,
 * so the two calls must come in pairs. estimateTime works out what proposed setting values would
 * add, using copies of the map, so the live state is left alone.
 */
package com.zenrivio.batteryadvisor.contribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.batteryadvisor.setting.AutoSyncSetting;
import com.zenrivio.batteryadvisor.setting.BluetoothSetting;
import com.zenrivio.batteryadvisor.setting.BrightnessSetting;
import com.zenrivio.batteryadvisor.setting.DataToggle;
import com.zenrivio.batteryadvisor.setting.DeviceManager;
import com.zenrivio.batteryadvisor.setting.GrayscaleToggle;
import com.zenrivio.batteryadvisor.setting.SettingControl;
import com.zenrivio.batteryadvisor.setting.ToggleListener;
import com.zenrivio.batteryadvisor.setting.TimeoutToggle;
import com.zenrivio.batteryadvisor.setting.VibrateToggle;
import com.zenrivio.batteryadvisor.setting.WifiToggle;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.BatteryMonitor.BatteryInfo2;
import com.zenrivio.utils.BatteryMonitor.BatteryListener;
import com.zenrivio.utils.BatteryStatusManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ContributionBasedTimeCalculatorEx extends TimeCalculator implements ToggleListener, BatteryListener {
	private Context context;
	private ContributionWeights weights;
	/**
	 * Live drain per setting name, taken from ContributionWeights at construction; calculateTime
	 * sums its values, and onStateChanged, the volume receiver and loadDataWeight overwrite its
	 * entries.
	 */
	private HashMap<String, Double>	contributorsMap;
	/**
	 * Weight that a setting's status is multiplied by; a changed setting whose name is not a key
	 * here is ignored.
	 */
	private HashMap<String, Double>	baseWeights;
	/**
	 * Full-charge capacity from the power profile, in the same unit per hour that the
	 * contributions drain, so capacity divided by the sum gives hours.
	 */
	private double batteryCapacity;
	/**
	 * Starts at 0, so the first battery callback that reports a nonzero level always triggers a
	 * notification.
	 */
	private int lastLevel;

	public ContributionBasedTimeCalculatorEx(Context context) {
		this.context = context.getApplicationContext();
		weights = ContributionWeights.getInstance(context);
		contributorsMap = weights.getContributors();
		baseWeights = weights.getBaseWeights();
		PowerProfileReflector powerReflector = new PowerProfileReflector(context);
		batteryCapacity = powerReflector.batteryCapacity();
	}

	@Override
	public long calculateTime() {//Calculate base real time by current contributitor status
		// The data entry is refreshed from the toggle's current state before summing.
		loadDataWeight();
		int level = BatteryStatusManager.getInstance(context).getBatteryInfo().level;//Get the battery level
		
		// Remaining charge by percentage; for example a capacity of 3000 at level 40 gives 1200,
		// and batteryCapacity being a double avoids integer truncation.
		double capacity = batteryCapacity * level / 100;
		double sum = 0;
		if (contributorsMap != null) {
			for (Double v : contributorsMap.values()) {
				sum += v;		
			}
		}

		// Charge over drain gives hours, and multiplying by 3,600,000 gives milliseconds; 1200 /
		// 300 = 4 h = 14,400,000 ms, and an empty or null map yields 0 instead of a division by
		// zero.
		long time = sum != 0 ? (long) (3600 * 1000 * capacity / sum) : 0;

		DebugLog.debug("ContributionBasedTimeCalculatorEx",
						"Level:" + level + 
						", mContributorsMap:" + contributorsMap
						);
		return time;
	}

	@Override
	public void start() {
		registerListeners();
		registerSettingsObservers(context);
	}

	@Override
	public void stop() {
		unregisterListeners();
		unregisterSettingsObservers(context);
	}

	@Override
	public long estimateTime(Map<String, Object> changedMap) {//Estimate the informed extend real time.
		// Baseline with the current settings; each changed item's extension is measured against
		// it.
		long realTime = calculateTime();

		long extend = 0;

		Iterator<Entry<String, Object>> changedItems = changedMap.entrySet().iterator();
		while (changedItems.hasNext()) {
			Entry<String, Object> entry = changedItems.next();
			String name = entry.getKey();
			// Every value in changedMap must be an Integer, or the cast throws.
			int value = (Integer) entry.getValue();
			
			// copy current map
			Map<String, Object> copyMap = new HashMap<String, Object>(contributorsMap);
			// Each change is applied to its own fresh copy, so changes do not compound; a name
			// without a base weight leaves the copy equal to the live map, and its estimate
			// matches the baseline.
			if (baseWeights.containsKey(name)) {
				if ("timeout".equals(name)) {
					// Timeout is capped at 1,800,000 ms, as in onStateChanged, and is widened to
					// long before the multiplication.
					copyMap.put(name, (long) Math.min(value, 1800000) * baseWeights.get(name));
				} else if ("brightness".equals(name) && value >= 258) {
					int brightnessScreen = ContributionWeights.getInstance(context).getBrightness();
					copyMap.put(name, baseWeights.get(name) * brightnessScreen);
				} else {
					int status = value;
					// Clearing bit 16 leaves the plain on/off status; for example 65537 (65536 +
					// 1) becomes 1.
					if (TextUtils.equals(name, "bt") ||
							TextUtils.equals(name, "data") ||
							TextUtils.equals(name, "wifi")) {
						// clear bit 16 of the value.
						status = value & (~(1 << 16));
					}
					copyMap.put(name, baseWeights.get(name) * status);
				}
			}

			double sum = 0;
			// Every value in the copy must be a Double; a zero sum makes the double division
			// infinite, and the long cast turns that into Long.MAX_VALUE.
			for (Object ov : copyMap.values()) {
				sum += (Double) ov;
			}
			long estimatedTime = (long) (BatteryStatusManager.getInstance(context).getBatteryInfo().level * batteryCapacity / 100 * (3600 * 1000) / sum);
			// The absolute value is taken, so a change that shortens the time still adds a
			// positive extension.
			long diff = Math.abs(estimatedTime - realTime);
			// A nonzero diff below one minute becomes one minute; larger values are truncated to
			// whole minutes, so 150,000 ms becomes 120,000 ms.
			diff = (diff > 0 && diff < 60 * 1000) ? 60 * 1000 : diff / (60 * 1000) * (60 * 1000);//Do not diff seconds; when the difference is below one minute, let it be one minute
			
			if (DebugLog.isLoggable("ContributionBasedTimeCalculatorEx", Log.DEBUG)) {
				DebugLog.debug("ContributionBasedTimeCalculatorEx", "extend = " + diff
						+ ", estimatedTime = " + estimatedTime + ", realTime = " + realTime);
			}
			// Extensions of all changed items add up; for example 120,000 and 60,000 give 180,000
			// ms.
			extend += diff;
		}
		return extend;
	}

	private void registerListeners() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
	
		BatteryStatusManager.getInstance(context).addListener(this);
		context.registerReceiver(volumeReceiver, intentFilter);
	}
	
	private void unregisterListeners() {
		BatteryStatusManager.getInstance(context).removeListener(this);
		// Android throws if the receiver was never registered, so this needs a prior start().
		context.unregisterReceiver(volumeReceiver);
	}

	@Override
	public void onStateChanged(SettingControl setting) {
		// -1 means unknown, and an unknown status leaves the contributions untouched.
		int status = -1;
		// Get current status
		if (DebugLog.isLoggable("ContributionBasedTimeCalculatorEx", Log.DEBUG)) {
			try {
				DebugLog.debug("ContributionBasedTimeCalculatorEx", setting.getName() + " status changed with new value:" + setting.getCurrentState());
			} catch (Exception e) {
			}
		}
		// Each on/off setting maps its state to 1, 0 or -1; a state that is null or not an Integer
		// throws, and that is caught as unknown.
		if (setting instanceof BluetoothSetting) {
			status = -1;
			// Current status
			try {
				int sub = (Integer) setting.getCurrentState();
				if (sub == 1) {
					status = 1; 
				} else if (sub == 0) {
					status = 0;
				} else {
					status = -1;
				}
			} catch (Exception e) {
				status = -1;
			}

		} else if (setting instanceof WifiToggle) {
	
			try {
				int sub = (Integer) setting.getCurrentState();
				if (sub == 1) {
					status = 1; // enabled
				} else if (sub == 0) {
					status = 0; // disabled
				} else {
					status = -1;// unknown
				}
			} catch (Exception e) {
				status = -1;// unknown
			}

		} else if (setting instanceof DataToggle) {
	
			try {
				int sub = (Integer) setting.getCurrentState();
				if (sub == 1) {
					status = 1; // on
				} else if (sub == 0) {
					status = 0; // off
				} else {
					status = -1;// unknown
				}
			} catch (Exception e) {
				status = -1;// unknown
			}
	
		} else if (setting instanceof VibrateToggle) {
	
			try {
				int sub = (Integer) setting.getCurrentState();
				if (sub == 1) {
					status = 1; // on
				} else if (sub == 0) {
					status = 0; // off
				} else {
					status = -1;// unknown
				}
			} catch (Exception e) {
				status = -1;// unknown
			}
	
		} else if (setting instanceof AutoSyncSetting) {
	
			try {
				int sub = (Integer) setting.getCurrentState();
				if (sub == 1) {
					status = 1; // on
				} else if (sub == 0) {
					status = 0; // off
				} else {
					status = -1;// unknown
				}
			} catch (Exception e) {
				status = -1;// unknown
			}
	
		} else if (setting instanceof BrightnessSetting) {
			status = -1;
			try {
				// A state of 1000 makes the brightness come from ContributionWeights; any other
				// state is used as the level itself.
				status = (Integer) setting.getCurrentState() == 1000 ? ContributionWeights.getScreenBrightness(context) : (Integer) setting.getCurrentState();// max 255
			} catch (Exception e) {
			}
		} else if (setting instanceof TimeoutToggle) {
			status = -1;
			try {
				status = (Integer) setting.getCurrentState();// max 30min
				status = Math.min(status, 1800000);
			} catch (Exception e) {
			}
	
		} else if (setting instanceof GrayscaleToggle) {

			try {
				int sub = (Integer) setting.getCurrentState();
				if (sub == 1) {
					status = 1; // on
				} else if (sub == 0) {
					status = 0; // off
				} else {
					status = -1;// unknown
				}
			} catch (Exception e) {
				status = -1;// unknown
			}

		} else {
			status = -1;
		}

		// Update mContributorsMap
		if (status != -1) {
			if (baseWeights.containsKey(setting.getName())) {
				String name = setting.getName();
				double value = status * baseWeights.get(name);
				// Listeners are notified only when the contribution actually changes.
				if (contributorsMap.get(name) != value) {
					contributorsMap.put(name, value);
					this.notifyTimeChanged();
				}
			}
		}
	}

	private void notifyTimeChanged() {
		// The time is computed on the calling thread; only the delivery to listeners runs through
		// TaskRunner.
		final long time = calculateTime();

		TaskRunner.execute(new Runnable() {

			@Override
			public void run() {
				for (Listener l : listeners) {
					l.onTimeChanged(time);
				}
			}
		});
	}

	private void registerSettingsObservers(Context context) {
		// These eight names are the settings whose changes feed onStateChanged;
		// unregisterSettingsObservers removes the same eight.
		DeviceManager.getInstance(context).findToggle("bt").addListener(this);
		DeviceManager.getInstance(context).findToggle("data").addListener(this);
		DeviceManager.getInstance(context).findToggle("sync").addListener(this);
		DeviceManager.getInstance(context).findToggle("wifi").addListener(this);
		DeviceManager.getInstance(context).findToggle("vibrate").addListener(this);
		DeviceManager.getInstance(context).findToggle("timeout").addListener(this);
		DeviceManager.getInstance(context).findToggle("brightness").addListener(this);
		DeviceManager.getInstance(context).findToggle("grayscale").addListener(this);
	}
	
	private void unregisterSettingsObservers(Context context) {
		DeviceManager.getInstance(context).findToggle("bt").removeListener(this);
		DeviceManager.getInstance(context).findToggle("data").removeListener(this);
		DeviceManager.getInstance(context).findToggle("sync").removeListener(this);
		DeviceManager.getInstance(context).findToggle("wifi").removeListener(this);
		DeviceManager.getInstance(context).findToggle("vibrate").removeListener(this);
		DeviceManager.getInstance(context).findToggle("timeout").removeListener(this);
		DeviceManager.getInstance(context).findToggle("brightness").removeListener(this);
		DeviceManager.getInstance(context).findToggle("grayscale").removeListener(this);
	}

	// volume
	private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DebugLog.debug("ContributionBasedTimeCalculatorEx", "Received message:" + action);
			if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {//Setting the volume sends android.media.VOLUME_CHANGED_ACTION, so volume changes are checked here.
				if (baseWeights.containsKey("volume")) {
					// Volume contribution is the current volume from ContributionWeights times its
					// base weight, and it is written only when it differs.
					double volume = weights.getVolume() * baseWeights.get("volume");
					if (contributorsMap.get("volume") != volume) {
						contributorsMap.put("volume", volume);
						notifyTimeChanged();
					}
				}
			}
		}
	};

	private void loadDataWeight() {//modify the data setting status real time when check the remain time of battery 
		if (contributorsMap != null && contributorsMap.containsKey("data")) {
			// If reading the toggle fails, value stays 0 and data counts as off.
			int value = 0;
			try {
				value = (Integer) DeviceManager.getInstance(context).findToggle("data").getCurrentState();
			} catch (Exception e) {
			}
			// Any state other than 1 counts as off, so the contribution is either the full base
			// weight or 0.
			int tempresult = value == 1 ? 1 : 0;	
			boolean result =(tempresult == 1) ? true : false;
			double value_change = (result ? 1 : 0) * baseWeights.get("data");
			// The entry is written without notifying, because notifyTimeChanged calls
			// calculateTime, which calls this method again.
			contributorsMap.put("data", value_change);
		}
	}

	@Override
	public void onBatteryChanged() {
		BatteryInfo2 batteryInfo = BatteryStatusManager.getInstance(context.getApplicationContext()).getBatteryInfo();
		int level = batteryInfo.level;
		
		// Only a change of level triggers a recomputation; other battery updates are ignored.
		if (level != lastLevel) {
			lastLevel = level;
			this.notifyTimeChanged();
		}
	}
	
	@Override
	public void onBatteryInfo(BatteryInfo2 batteryInfo) {
		// Same level check as onBatteryChanged, using the info passed in rather than querying the
		// manager.
		int level = batteryInfo.level;
		
		if (level != lastLevel) {
			lastLevel = level;
			this.notifyTimeChanged();
		}
	}
	

}
