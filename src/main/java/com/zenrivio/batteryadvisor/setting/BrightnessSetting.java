/*
 * Controls screen brightness as an ObservableSetting whose state is a manual level from 0 to 255,
 * or 1000 for automatic mode. Reads and writes go through Settings.System: the mode first, and the
 * level only in manual mode. While listeners exist, one ContentObserver watches both the level and
 * the mode and notifies them when the combined value changes.
 */
package com.zenrivio.batteryadvisor.setting;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;

public class BrightnessSetting extends ObservableSetting {

	private Context appContext = null;
	private ContentObserver brightnessObserver = null;
	private ContentResolver resolver = null;

	public BrightnessSetting(Context ctx, String name) {
		super(name);
		appContext = ctx.getApplicationContext();
		resolver = appContext.getContentResolver();
	}

	@Override
	public boolean isSupported() {
		boolean result = true;
		try {
			getBrightness();
		} catch (Settings.SettingNotFoundException e) {
			DebugLog.debug("Brightness", "brightness settings is not supported");
			result = false;
		}
		return result;
	}

	@Override
	public boolean canSetState(Object toState) throws Exception {
		checkValue(toState);

		int curBrightness = getBrightness();

		int trgBrightness = ((Integer) toState).intValue();

		boolean result = trgBrightness < curBrightness;

		if (trgBrightness == 1000 && curBrightness != 1000) {
			result = true;
		}

		if (DebugLog.isLoggable("Brightness", Log.DEBUG)){
			DebugLog.debug("Brightness", "the curBrightness is " + curBrightness);
			DebugLog.debug("Brightness", "the targetBrightness is " + trgBrightness);
		}
		return result;
	}

	@Override
	public Object getCurrentState() throws Settings.SettingNotFoundException {
		return getBrightness();
	}

	@Override
	public synchronized Object setState(Object toState) throws Exception {
		checkValue(toState);
		int curBrightness = getBrightness();
		int trgBrightness = ((Integer) toState).intValue(); 
		if (curBrightness != trgBrightness) {
			setBrightness(trgBrightness);
		}
		return curBrightness;
	}

	@Override
	public void addListener(ToggleListener listener) {
		synchronized (this) {
			super.addListener(listener);
			if (listeners.size() > 0) {
				registerObserver();
			}
		}
	}

	@Override
	public void removeListener(ToggleListener listener) {
		synchronized (this) {
			super.removeListener(listener);
			if (listeners.size() <= 0) {
				unregisterObserver();
			}
		}
	}

	/**
	 * Accepts an Integer from 0 to 255 inclusive or exactly 1000; -1 or 256 throw.
	 */
	private void checkValue(Object toState) throws Exception {
		if (!(toState instanceof Integer)) {
			throw new Exception("Invalid state");
		}
		int val = ((Integer) toState).intValue();
		if (val != 1000 && (val  > 255 || val < 0)) {
			throw new Exception ("Invalid state value");
		}
	}

	private boolean isAutoMode() throws Settings.SettingNotFoundException {
		return android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) 
		== android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	}

	// 1000 stands for the automatic brightness mode
	private int getBrightness() throws Settings.SettingNotFoundException {
		return isAutoMode() ? 1000 : getSystemBrightness();
	}

	private void setBrightness(int val) {
		// Manual mode is set before the level is written; for automatic, only the mode changes and
		// the stored level is left as is.
		if (val == 1000) {
			setAutoMode(true);
		} else {
			setAutoMode(false);
			writeBrightness(val);
		}
	}

	private void setAutoMode(boolean auto) {
		android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, auto ? 
				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}

	private void writeBrightness(int val) {
		Uri uri = android.provider.Settings.System.getUriFor(android.provider.Settings.System.SCREEN_BRIGHTNESS);
		android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, val);
		// After the write, observers of the brightness URI are notified explicitly.
		resolver.notifyChange(uri, null);
	}

	private int getSystemBrightness() {
		return android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	private void registerObserver() {
		if (isSupported() && brightnessObserver == null) {
			int curBrightness = 0;
			try {
				curBrightness = (Integer) getCurrentState();
			} catch (Exception e) {
				DebugLog.debug("Brightness", "Brightness is not supported!");
				return;
			}
			// One observer serves both URIs. It is posted through the TaskRunner handler and
			// seeded with the current value, so events without a change do not notify.
			brightnessObserver = new BrightnessObserver(TaskRunner.getHandler(), curBrightness);
			try {
				resolver.registerContentObserver(android.provider.Settings.System.getUriFor(android.provider.Settings.System.SCREEN_BRIGHTNESS), true, brightnessObserver);
				resolver.registerContentObserver(android.provider.Settings.System.getUriFor(android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE), true, brightnessObserver);
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	private void unregisterObserver() {
		if (isSupported() && brightnessObserver != null) {
			try {
				// A single unregister call removes the observer from both URIs it was registered
				// on.
				resolver.unregisterContentObserver(brightnessObserver);
			} catch (Exception e){
				// do nothing
			}
			brightnessObserver = null;
		}
	}

	private class BrightnessObserver extends ContentObserver {
		private int lastBrightness = 0;
	
		public BrightnessObserver(Handler handler, int initState) {
			super(handler);
			lastBrightness = initState;
		}
	
		@Override
		public void onChange(boolean selfChange) {
			// The comparison runs on a background executor. Switching from manual 150 to automatic
			// moves the value from 150 to 1000 and notifies. A level write made during automatic
			// mode leaves it at 1000 and notifies nobody. Exceptions are swallowed.
			BackgroundExecutors.submit(new Runnable (){
				@Override
				public void run() {
					if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
						DebugLog.debug("Thread_detect", "Brightness onchange name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
					}
					
					try {
						int curBrightness = lastBrightness;
						int brightness = (Integer) getCurrentState();
						if (curBrightness != brightness) {
							notifyListeners();
						}
						lastBrightness = brightness;
					} catch (Exception e) {
						// do nothing
					}
				}
			});
		}
	}
}
