/*
 * Exposes the accessibility daltonizer switch in Settings.Secure as an integer toggle, where 1
 * means the daltonizer is off and 0 means it is on. The setting keys are read at run time from the
 * Settings.Secure constants by reflection. Adding a listener registers a content observer if none
 * exists yet, and removing the last listener unregisters it. Each change notification is rechecked
 * on a background executor. Listeners are told only when the freshly read state differs from the
 * last one the observer saw.
 */
package com.zenrivio.batteryadvisor.setting;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.utils.SystemUtils;

import java.lang.reflect.Field;

public class GrayscaleToggle extends ObservableSetting {
	/**
	 * Taken from the context as passed, not from the application context held alongside it.
	 */
	private ContentResolver resolver;
	private Context appContext;
	/**
	 * Assigned before registration is attempted and cleared on unregister; while it is non-null,
	 * registerObserver returns early.
	 */
	private ContentObserver observer = null;
	
	public GrayscaleToggle(Context context, String name) {
		super(name);
		this.appContext = context.getApplicationContext();
		resolver = context.getContentResolver();
	}
	
	@Override
	public boolean isSupported() {
		try {
			// Needs the hidden constant plus both WRITE_SECURE_SETTINGS and WRITE_SETTINGS; a
			// missing constant makes getDeclaredField throw, which the catch below reports as
			// unsupported.
			if ((Settings.Secure.class.getDeclaredField("ACCESSIBILITY_DISPLAY_DALTONIZER_ENABLED") != null)
					&& SystemUtils.hasPermission(appContext, Manifest.permission.WRITE_SECURE_SETTINGS) 
					&& SystemUtils.hasPermission(appContext, Manifest.permission.WRITE_SETTINGS)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			DebugLog.debug("GrayScale", "GrayScale settings is not supported");
			return false;
		}
		
	}
	
	@Override
	public void addListener(ToggleListener listener) {
		// Locking on this keeps the listener list and the observer registration in step when adds
		// and removes interleave.
		synchronized (this) {
			super.addListener(listener);
			this.registerObserver();
		}
	}
	
	@Override
	public void removeListener(ToggleListener listener) {
		synchronized (this) {
			super.removeListener(listener);
			// Only the removal that empties the list tears down the observer, so the remaining
			// listeners keep getting notified.
			if(this.listeners.size() == 0) {
				this.unregisterObserver();
			}
		}
	}
	
	private void registerObserver() {
		int iState;
		if((!isSupported()) || (observer != null)) {
			return;
		}
		
		try {
			// The state at registration seeds the observer, so the first change is compared
			// against it.
			iState = (Integer) getCurrentState();
		} catch (Exception e) {
			DebugLog.debug("GrayScale", "GrayScale is not supported!");
			return;
		}
		
		// The handler passed to ContentObserver decides which thread receives onChange.
		observer = new DaltonizerObserver(TaskRunner.getHandler(), iState);
		try {
			Field fieldName = Settings.Secure.class.getDeclaredField("ACCESSIBILITY_DISPLAY_DALTONIZER_ENABLED");
			Class<?> fieldType = fieldName.getType();
			if(fieldName != null) {
				if(fieldType == String.class) {
					fieldName.setAccessible(true);
				}
			}
			// The static String constant is read with a null receiver to get the secure setting
			// key; getUriFor turns that key into the URI being watched, and descendants are
			// included.
			String strName = String.valueOf(fieldName.get(null));
			resolver.registerContentObserver(Settings.Secure.getUriFor(strName), true, observer);
		} catch (Exception e) {
		}		
	}
	
	private void unregisterObserver() {
		if((!isSupported()) || (observer == null)) {
			return;
		}
		try {
			resolver.unregisterContentObserver(observer);
		} catch (Exception e) {
		}
		observer = null;		
	}

	@Override
	public boolean canSetState(Object value) throws Exception {
		if (!(value instanceof Integer)) {
			throw new Exception("You should transfer an Integer param.");
		}
		// True only while readState reports 1 (daltonizer off); beyond the type check, the
		// requested value does not affect the answer.
		return readState() != 1 ? false : true;
	}

	@Override
	public Object getCurrentState() throws IllegalAccessException,
			NoSuchFieldException {
		return readState();
	}

	@Override
	public Object setState(Object value) throws Exception {
		// The state from before the write is returned in readState's encoding, where 1 means off
		// and 0 means on.
		Integer preValue = readState();
		if (!(value instanceof Integer)) {
			throw new Exception("You should transfer an Integer param.");
		}
		writeState(((Integer) value).intValue());
		return preValue;
	}
	
	// 1 while the daltonizer is disabled, 0 while it is enabled
	private int readState() throws IllegalAccessException,
	NoSuchFieldException {
		// Stays 1 when the constant is not a String or the setting was never stored; any non-zero
		// stored value becomes 0, so a stored 1 reads as 0.
		int iState = 1;
		Field fieldName;
		
		fieldName = Settings.Secure.class.getDeclaredField("ACCESSIBILITY_DISPLAY_DALTONIZER_ENABLED");
		
		Class<?> fieldType = fieldName.getType();
		
		if(fieldName != null) {
			if(fieldType == String.class) {
				fieldName.setAccessible(true);
				String strName = String.valueOf(fieldName.get(null));
				int iValue;
				try {
					iValue = Settings.Secure.getInt(resolver, strName);
					if(iValue != 0) {
						iState = 0;
					}
				} catch (Settings.SettingNotFoundException e) {
				}
			}
		}

		return iState;		
	}
	
	private void writeState(int iValue) throws IllegalAccessException,
											   NoSuchFieldException {
		Field fieldName;
		
		fieldName = Settings.Secure.class.getDeclaredField("ACCESSIBILITY_DISPLAY_DALTONIZER_ENABLED");
		
		Class<?> fieldType = fieldName.getType();
		
		if(fieldName != null && fieldType == String.class) {
			fieldName.setAccessible(true);
			String strName = String.valueOf(fieldName.get(null));
			int iFinalVlaue;
			
			// The stored flag is the inverse of the toggle value: iValue 0 stores 1 (daltonizer
			// on), while 1 or any other value, such as 5, stores 0.
			if(iValue == 0) {
				iFinalVlaue = 1;
			} else {
				iFinalVlaue = 0;
			}
			Settings.Secure.putInt(resolver, strName, iFinalVlaue);
			
			// If this second constant is missing, NoSuchFieldException propagates after the enable
			// flag has already been written.
			fieldName = Settings.Secure.class.getDeclaredField("ACCESSIBILITY_DISPLAY_DALTONIZER");
			
			fieldType = fieldName.getType();		
			// Only when enabling is the daltonizer mode setting also written, as 0.
			if(iValue == 0 && fieldName != null && fieldType == String.class) {
				fieldName.setAccessible(true);
				strName = String.valueOf(fieldName.get(null));
				Settings.Secure.putInt(resolver, strName, 0);
			}
		}
	}
	
	private class DaltonizerObserver extends ContentObserver {
		
		private Object lastValue;
		
		public DaltonizerObserver(Handler handler, Object value) {
			super(handler);
			lastValue = value;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			// The recheck runs on a background executor rather than the handler thread, and
			// lastValue is read and updated from that task.
			BackgroundExecutors.submit(new Runnable() {
				@Override
				public void run() {
					if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
						DebugLog.debug("Thread_detect", "GrayScale onchange name="
								+ Thread.currentThread().getName() + ";id="
								+ Thread.currentThread().getId());
					}
					try {
						int preValue = (Integer) lastValue;
						int currentValue = (Integer) GrayscaleToggle.this.getCurrentState();
						// Comparing against the last seen value keeps repeated notifications, or
						// writes that leave the state unchanged, from reaching listeners.
						if (preValue != currentValue) {
							GrayscaleToggle.this.notifyListeners();
						}
						lastValue = currentValue;
					} catch (Exception e) {
						
					}
				}
			});		
		}
	}
}
