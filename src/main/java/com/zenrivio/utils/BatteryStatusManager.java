/*
 * Tracks battery level and charge status and tells BatteryListener observers when either changes,
 * reusing the listener list, receiver and state callbacks of BatteryMonitor. Adding an observer
 * starts updates, either by registering a receiver for ACTION_BATTERY_CHANGED or, on devices
 * matched by isSamsungDevice, by a repeating alarm plus a power connect and disconnect callback.
 * Removing the last observer stops them. Power events pass through reportBatteryChange, which
 * compares the current reading with the values held in SharedPrefsStorage and notifies observers
 * only on a difference. One instance per process is reached through getInstance.
 */
package com.zenrivio.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.monitor.ScreenStateMonitor;

public final class BatteryStatusManager extends BatteryMonitor implements
		ScreenStateMonitor.ScreenListener {
	private static volatile BatteryStatusManager instance = null;
	/**
	 * 300000 ms is five minutes; it serves both as the delay before the first alarm and as the
	 * repeat interval.
	 */
	private final int refreshIntervalMs = 300000;
	private final String batteryKey = "battery";
	private final String levelKey = "level";
	private final String statusKey = "status";
	private final String powerKey = "power";
	private final String tempKey = "temp";

	/**
	 * Holds the last reported level, status, temperature and plugged state, which
	 * reportBatteryChange reads back with -1 as the default.
	 */
	SharedPrefsStorage prefs = new SharedPrefsStorage(context, batteryKey);
	private PendingIntent alarmIntent;
	private AlarmManager alarmManager;

	/**
	 * Registered only on the alarm path. Both power connect and disconnect trigger an immediate
	 * reportBatteryChange instead of waiting for the next alarm.
	 */
	BatteryMonitor.BatteryStateCallback powerListener = new BatteryMonitor.BatteryStateCallback() {
		@Override
		public void onStop() {
			DebugLog.debug("BatteryManagerEx", "[AZ] onPowerDisconnected");
			reportBatteryChange();
		}

		@Override
		public void onStart() {
			DebugLog.debug("BatteryManagerEx", "[AZ] onPowerConnected");
			reportBatteryChange();
		}
	};

	private BatteryStatusManager(Context ctx) {
		super(ctx);
	}

	/**
	 * Double-checked locking on the volatile field. The ctx of the first call is the one kept, and
	 * later arguments are ignored.
	 */
	public static BatteryStatusManager getInstance(Context ctx) {
		if (instance == null) {
			synchronized (BatteryStatusManager.class) {
				if (instance == null) {
					instance = new BatteryStatusManager(ctx);
				}
			}
		}
		return instance;
	}

	/**
	 * After the add, the size test always passes, so every call reaches registerBatteryReceiver.
	 * The receiver and alarmManager null checks there keep repeat calls from registering a second
	 * receiver or alarm.
	 */
	@Override
	public void addListener(final BatteryListener observer) {
		listeners.add(observer);
		DebugLog.debug("BatteryManagerEx", "[AZ] addBatteryObserver");
		synchronized (this) {
			if (listeners.size() > 0) {
				registerBatteryReceiver();
			}
		}
	}

	private boolean isSamsungDevice() {
		String manufacturer = Build.MANUFACTURER;
		return (TextUtils.isEmpty(manufacturer) || manufacturer.contains("samsung"))
				&& !TextUtils.isEmpty(manufacturer);
	}

	/**
	 * The receiver or alarm is torn down only when the list becomes empty.
	 */
	@Override
	public void removeListener(final BatteryListener observer) {
		listeners.remove(observer);
		synchronized (this) {
			if (listeners.size() == 0) {
				unregisterBatteryReceiver();
			}
		}
	}

	// Samsung devices are polled with a repeating alarm instead of the battery broadcast.
	private synchronized void registerBatteryReceiver() {

		// Chooses between the broadcast and alarm mechanisms. The same test is repeated in
		// unregisterBatteryReceiver, so both must agree on the device.
		if (!isSamsungDevice()) {
			if (receiver == null) {
				DebugLog.debug("BatteryManagerEx", "[AZ] Register intent");

				receiver = new BatteryMonitor.BatteryChangeReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_BATTERY_CHANGED);
				context.registerReceiver(receiver, filter);
			}
		} else {
			startAlarm();
			addStateCallback(powerListener);
		}
	}

	private synchronized void unregisterBatteryReceiver() {
		// Takes the else branch whenever receiver is null, including on the broadcast path after
		// an earlier unregister. In that case cancelAlarm returns early because alarmManager is
		// null.
		if (receiver != null && !isSamsungDevice()) {
			context.unregisterReceiver(receiver);
			receiver = null;
		} else {
			cancelAlarm();
			removeStateCallback(powerListener);
		}
	}

	private void cancelAlarm() {
		// Does nothing when startAlarm has not run; alarmManager is null then.
		if (alarmManager == null) {
			return;
		}
		alarmManager.cancel(alarmIntent);
		alarmManager = null;
	}

	/**
	 * The reading comes from getBatteryInfo of the singleton. Only level and status decide whether
	 * observers are told; temperature and plugged state are saved alongside but never compared.
	 * Example: with stored level 80 and status 2, a new reading of level 79 and status 2 notifies
	 * every listener and overwrites all four stored values. On the first call the stored values
	 * are -1, so a reading whose level is not -1 is reported.
	 */
	synchronized void reportBatteryChange() {
		final BatteryMonitor.BatteryInfo2 info = BatteryStatusManager
				.getInstance(context.getApplicationContext())
				.getBatteryInfo();

		DebugLog.debug("BatteryManagerEx", "[AZ] " 
							+ info.level + " "
							+ prefs.getInt(levelKey, -1) + " " 
							+ info.status + " "
							+ prefs.getInt(statusKey, -1) + " " 
							+ info.temperature + " "
							+ prefs.getInt(tempKey, -1) + " " 
							+ info.pluggedState + " "
							+ prefs.getInt(powerKey, -1));

		if (info.level != prefs.getInt(levelKey, -1) || info.status != prefs.getInt(statusKey, -1)) {
			// Listeners are called before the new values are stored, so a listener that reads the
			// prefs during its callback still sees the previous values.
			for (final BatteryListener listener : listeners.snapshot()) {
				DebugLog.debug("BatteryManagerEx", "[AZ] onAlarmTriggeredReportBatteryChanged");
				listener.onBatteryInfo(info);
			}
			prefs.edit().putInt(levelKey, info.level).commit();
			prefs.edit().putInt(statusKey, info.status).commit();
			prefs.edit().putInt(tempKey, info.temperature).commit();
			prefs.edit().putInt(powerKey, info.pluggedState).commit();
		} else {
			DebugLog.debug("BatteryManagerEx", "[AZ] same battery level " + info.level);
		}
	}

	private void startAlarm() {
		// The null check keeps a single alarm. The first firing is one interval from now, and
		// RTC_WAKEUP wakes the device for it.
		if (alarmManager == null) {
			DebugLog.debug("BatteryManagerEx", "[AZ] Register alarm Manager");

			alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context,
					BatteryChangeAlarmManagerReceiver.class);
			alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + refreshIntervalMs,
					refreshIntervalMs, alarmIntent);
		}
	}

	/**
	 * Only logs the new screen state; no receiver or alarm is changed here.
	 */
	@Override
	public void onStateChanged(boolean present) {
		if (present) {
			DebugLog.debug("BatteryManagerEx",
					"[AZ] onScreenStateChanged  Register BR or AlarmManager" + present);
		} else {
			DebugLog.debug("BatteryManagerEx",
					"[AZ] onScreenStateChanged  DeRegister BR or AlarmManager"
							+ present);
		}
	}
}
