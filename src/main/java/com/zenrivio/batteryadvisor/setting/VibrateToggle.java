/*
 * Treats vibrate-when-ringing and haptic feedback in Settings.System as one toggle. The toggle
 * reads 1 when either value is positive and 0 only when both are zero or negative. Setting keys
 * are resolved from the Settings.System constants by reflection. It is supported only below
 * Android M, on a device with a vibrator, and where at least one of the two settings can be read.
 * A content observer watching both settings is attached while listeners exist, and it notifies
 * them when the combined state changes.
 */
package com.zenrivio.batteryadvisor.setting;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.io.IOException;
import java.lang.reflect.Field;

public class VibrateToggle extends ObservableSetting {

	private Context appContext;
	/**
	 * Shared by both setting URIs; a null value means nothing is registered.
	 */
	private ContentObserver observer;

	public VibrateToggle(Context context, String name) {
		super(name);
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Any read failure counts as absent, whether the constant is missing or the setting was never
	 * stored and getInt throws SettingNotFoundException.
	 */
	private boolean hasSetting(String field) {
		try {
			readSetting(field);
		} catch (Exception e) {
			if (DebugLog.isLoggable("Vibrator", Log.DEBUG)) {
				DebugLog.debug("Vibrator", "the filed " + field + "is not exit!");
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean isSupported() {
		// Android M and later always report unsupported, before any vibrator or setting is
		// checked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return false;
		}

		boolean exitVibrator = hasVibrator();
		if (DebugLog.isLoggable("Vibrator", Log.DEBUG)) {
			DebugLog.debug("Vibrator", "the vibrator exit = " + exitVibrator);
		}
		if (exitVibrator && (hasSetting("VIBRATE_WHEN_RINGING")
				|| hasSetting("HAPTIC_FEEDBACK_ENABLED"))) {
			return true;
		}
		return false;
	}

	@Override
	public boolean canSetState(Object value) throws Settings.SettingNotFoundException,
			IOException, IllegalAccessException, NoSuchFieldException {
		// Throws IOException when unsupported and IllegalArgumentException for a non-Integer
		// value.
		this.checkValue(value);

		// Only the low 16 bits count: 0x10000 masks to 0 and 0x10001 masks to 1.
		int state = 0xFFFF & ((Integer) value).intValue();
		int curState = (Integer) getCurrentState();

		// True only for a request to switch off while the combined state is currently on.
		return (state == 0) && (curState != 0);
	}

	@Override
	public Object getCurrentState() throws Settings.SettingNotFoundException,
			IllegalAccessException, NoSuchFieldException {
		// Both reads must succeed; a missing setting throws out of this method instead of counting
		// as off.
		int vlaue = readSetting("VIBRATE_WHEN_RINGING");
		int hapticValue = readSetting("HAPTIC_FEEDBACK_ENABLED");

		if (DebugLog.isLoggable("Vibrator", Log.DEBUG)) {
			DebugLog.debug("Vibrator", "the ring is " + vlaue);
			DebugLog.debug("Vibrator", "the haptic is " + hapticValue);
		}

		// For example, ring 0 with haptic 1 gives 1, both 0 gives 0, and negative values count as
		// off.
		return (vlaue <= 0 && hapticValue <= 0) ? 0 : 1;
	}

	@Override
	public Object setState(Object value) throws Settings.SettingNotFoundException,
			IOException, IllegalAccessException, NoSuchFieldException {
		this.checkValue(value);

		Object preValue = getCurrentState();
		int state = 0xFFFF & ((Integer) value).intValue();

		if(this.hasSetting("VIBRATE_WHEN_RINGING")) {
			// A masked value of 1 turns a setting on; any other, such as 0 or 2, turns it off.
			int vibrateState = 1 == state ? 1:0;
			writeSetting("VIBRATE_WHEN_RINGING", vibrateState);
		}

		if(this.hasSetting("HAPTIC_FEEDBACK_ENABLED")) {
			int hapticState = 1 == state ? 1:0;
			writeSetting("HAPTIC_FEEDBACK_ENABLED", hapticState);
		}

		return preValue;
	}

	@Override
	public void addListener(ToggleListener listener) {
		synchronized (this) {
			super.addListener(listener);
			if (this.listeners.size() > 0) {
				this.registerObserver();
			}
		}
	}

	@Override
	public void removeListener(ToggleListener listener) {
		synchronized (this) {
			super.removeListener(listener);
			if (this.listeners.size() <= 0) {
				this.unregisterObserver();
			}
		}
	}

	private void registerObserver() {
		// An existing observer is kept, so repeated adds register it only once.
		if (observer != null) {
			return;
		}
		ContentResolver resolver = appContext.getContentResolver();

		int iState = 0;
		try {
			iState = (Integer) getCurrentState();
		} catch (Exception e) {
			DebugLog.debug("Vibrator", "Vibrator is not supported!");
			return;
		}

		boolean isExit = false;

		// With a null handler, onChange runs directly on the dispatching thread, so the recheck in
		// VibrateObserver happens inline instead of on an executor.
		observer = new VibrateObserver(null, iState);
		try {
			// Each URI is registered in its own try, so failing on one setting still leaves the
			// other watched.
			resolver.registerContentObserver(Settings.System.getUriFor(resolveSettingName("VIBRATE_WHEN_RINGING")),
					true, observer);
			isExit = true;
		} catch (Exception e) {
			DebugLog.debug("Vibrator", "VIBRATE_WHEN_RINGING_FIELD is not supported!");
		}

		try {
			resolver.registerContentObserver(Settings.System.getUriFor(resolveSettingName("HAPTIC_FEEDBACK_ENABLED")),
					true, observer);
			isExit = true;
		} catch (Exception e) {
			DebugLog.debug("Vibrator", "VIBRATE_WHEN_RINGING_FIELD is not supported!");
		}

		// If neither registration succeeded, the observer is dropped so a later listener can try
		// again.
		if(!isExit) {
			observer = null;
		}

	}

	private void unregisterObserver() {
		if (observer == null) {
			return;
		}

		ContentResolver resolver = appContext.getContentResolver();
		if (resolver == null) {
			return;
		}

		try {
			resolver.unregisterContentObserver(observer);
		} catch (Exception e) {
		}
		observer = null;
	}

	// Reads the setting key held by the named Settings.System constant
	private String resolveSettingName(String field) throws IllegalAccessException, NoSuchFieldException {
		Field f = android.provider.Settings.System.class.getDeclaredField(field);
		// For a static field the receiver passed to get is ignored, so passing the class object
		// works.
		String fname = (String) f.get(android.provider.Settings.System.class);
		return fname;
	}

	private int readSetting(String field) throws Settings.SettingNotFoundException,
			IllegalAccessException, NoSuchFieldException {
		Context context = this.appContext;
		String setting = resolveSettingName(field);
		ContentResolver resolver = context.getContentResolver();
		// getInt throws SettingNotFoundException when the key is absent or its value is not an
		// integer.
		return Settings.System.getInt(resolver, setting);
	}

	private boolean writeSetting(String field, int value)
			throws IllegalAccessException, NoSuchFieldException {
		Context context = this.appContext;
		String setting = resolveSettingName(field);
		ContentResolver resolver = context.getContentResolver();
		// Returns putInt's result, which reports whether the value was stored.
		return Settings.System.putInt(resolver, setting, value);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean hasVibrator() {
		Context context = this.appContext;

		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// hasVibrator() only exists from API 11 on
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				return vibrator.hasVibrator();
			else {
				DebugLog.debug("Vibrator", "hasVibrator method not exist");
				// Below API 11 the vibrator cannot be detected, so assume it exists
				return true;
			}
		} else {
			DebugLog.debug("Vibrator", "vibrator service not exist");
			return false;
		}
	}

	/**
	 * Support is rechecked on every call, which repeats the vibrator lookup and the setting reads.
	 */
	protected void checkValue(Object value) throws IOException {
		if (!isSupported()) {
			throw new IOException("The device is not supported!");
		}

		if (!(value instanceof Integer)) {
			throw new IllegalArgumentException("Please use Integer to set state!");
		}
	}

	private class VibrateObserver extends ContentObserver {

		/**
		 * Holds the combined state from the last check, which is 0 or 1.
		 */
		private int lastValue;

		public VibrateObserver(Handler handler, int value) {
			super(handler);
			lastValue = value;
		}

		@Override
		public void onChange(boolean selfChange) {
			try {
				int preValue = lastValue;
				int currentValue = (Integer) VibrateToggle.this.getCurrentState();
				// Listeners hear only about changes to the combined state, so turning haptic off
				// while ringing vibration stays on notifies no one.
				if (preValue != currentValue) {
					VibrateToggle.this.notifyListeners();
				}
				lastValue = currentValue;
			} catch (Exception e) {
				if (DebugLog.isLoggable("Vibrator", Log.DEBUG)) {
					DebugLog.debugThrowable("Vibrator", "onChange but vibrator is not supported", e);
				}
			}
		}
	}
}
