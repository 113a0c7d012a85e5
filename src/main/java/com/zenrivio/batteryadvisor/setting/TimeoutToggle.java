/*
 * Exposes the system screen-off timeout, in milliseconds, as an observable integer setting. Reads
 * treat a negative stored value as Integer.MAX_VALUE. canSetState accepts only a value shorter
 * than the current timeout. A content observer on the timeout URI is registered when a listener is
 * added and none exists yet, and it is removed with the last listener. Changes are rechecked on a
 * background executor, and listeners are notified only when the value differs.
 */
package com.zenrivio.batteryadvisor.setting;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;

public class  TimeoutToggle extends ObservableSetting {
	private ContentObserver observer = null;
	private ContentResolver resolver;
	
	public TimeoutToggle(Context context, String name) {
		super(name);
		resolver = context.getContentResolver();
	}

	@Override
	public boolean isSupported() {
		try {
			// The read value is discarded; only a missing timeout entry makes the setting
			// unsupported.
			getTimeout();
		} catch (Settings.SettingNotFoundException e) {
			DebugLog.debug("ScreenTimeout", "ScreenTimeout settings is not supported");
			return false;
		}
		return true;
	}
	
	private void setTimeout(int timeout) {
		// From Android 6.0 on, the platform refuses this write unless the app has been granted
		// system settings write access.
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout);
	}
	
	private int getTimeout() throws Settings.SettingNotFoundException {
		int curTimeOut = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT);
		
		// A negative stored timeout compares as the longest possible: -1 becomes 2147483647, so
		// canSetState then accepts any non-negative request below that.
		if (curTimeOut < 0) {					
			curTimeOut = Integer.MAX_VALUE;			
		}
		
		return curTimeOut;
	}	
	
	@Override
	public void addListener(ToggleListener listener) {
		synchronized (this) {
			super.addListener(listener);
			this.registerObserver();
		}
	}
	
	@Override
	public void removeListener(ToggleListener listener) {
		synchronized (this) {
			super.removeListener(listener);
			if(this.listeners.size() == 0) {
				this.unregisterObserver();
			}
		}
	}
	
	private void registerObserver() {
		int timeout;
		if((!isSupported()) || (observer != null)) {
			return;
		}
		
		try {
			// Seeds the observer with the timeout at registration time, already mapped through
			// getTimeout.
			timeout = (Integer)getCurrentState();
		} catch (Exception e) {
			DebugLog.debug("ScreenTimeout", "Screen Timeout is not supported!");
			return;
		}
		
		observer = new TimeoutObserver(TaskRunner.getHandler(), timeout);
		try {			
			resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT), true, observer);				
		} catch (Exception e) {
		}
	}
	
	private void unregisterObserver() {
		if ((!isSupported()) || (observer == null)) {
			return;
		}
		try {
			resolver.unregisterContentObserver(observer);
		} catch (Exception e) {
		}
		observer = null;
	}
	
	private class TimeoutObserver extends ContentObserver {
		
		/**
		 * Only the background task reads and updates this value after construction.
		 */
		private int lastValue;
		
		public TimeoutObserver(Handler handler, int value) {
			super(handler);
			lastValue = value;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			BackgroundExecutors.submit(new Runnable() {
				@Override
				public void run() {
					if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
						DebugLog.debug("Thread_detect", "ScreenTimeout onchange name="
								+ Thread.currentThread().getName() + ";id="
								+ Thread.currentThread().getId());
					}
					try {
						int preValue = lastValue;
						int currentValue = (Integer) TimeoutToggle.this.getCurrentState();
						// Notifies only on a real change, so rewriting the same timeout stays
						// silent.
						if (preValue != currentValue) {
							TimeoutToggle.this.notifyListeners();
						}
						lastValue = currentValue;
					} catch (Exception e) {
					}
				}
			});		
		}
	}

	@Override
	public boolean canSetState(Object value) throws Exception {
		if (!(value instanceof Integer)) {
			throw new Exception("You should transfer an Integer param.");
		}
		// Strictly shorter only: with a current value of 60000, a request of 30000 gives true and
		// a request of 60000 gives false.
		return (getTimeout() > (Integer) value) ? true
				: false;
	}

	@Override
	public Object getCurrentState() throws Settings.SettingNotFoundException {
		return getTimeout();
	}

	@Override
	public Object setState(Object value) throws Exception {
		// Read before the type check, so a missing setting throws SettingNotFoundException even
		// for a valid argument; a stored negative comes back as Integer.MAX_VALUE.
		Integer preValue = getTimeout();
		if (!(value instanceof Integer)) {
			throw new Exception("You should transfer an Integer param.");
		}
		setTimeout(((Integer) value).intValue());
		return preValue;
	}

}
