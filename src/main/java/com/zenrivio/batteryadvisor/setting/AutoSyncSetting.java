/*
 * Exposes the system master auto-sync switch as an ObservableSetting with integer states 1 (on)
 * and 0 (off). State is read and written through ContentResolver's master-sync calls. Listeners
 * are notified from a broadcast receiver that is registered while at least one listener exists.
 * That receiver reports only real changes, comparing against the last state it saw.
 */
package com.zenrivio.batteryadvisor.setting;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;

import java.io.IOException;

public class AutoSyncSetting extends ObservableSetting {

	private static final String TAG = "AutoSync";
	private BroadcastReceiver syncReceiver = null;
	private Context appContext = null;

	public AutoSyncSetting(Context ctx, String name) {
		super(name);

		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "AutoSync created.");
		}
		appContext = ctx.getApplicationContext();
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean canSetState(Object toState) throws Exception {
		checkState(toState);
		Object curState = getCurrentState();
		final int ss = (Integer) curState;
		final int ds = ((Integer) toState) & 0xffff;
		boolean result = ss != 0 && ds == 0;
		return result;
	}

	@Override
	public Object getCurrentState() {
		int result;
		if (getMasterSync()) {
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}

	@Override
	public synchronized Object setState(Object toState) throws Exception {
		checkState(toState);
		Object curState = getCurrentState();
		final int ss = (Integer) curState;
		final int ds = ((Integer) toState) & 0xffff;
		if (ds != ss) {
			if (ds == 1) {
				setMasterSync(true);
			} else {
				setMasterSync(false);
			}
		}
		return curState;
	}

	@Override
	public void addListener(ToggleListener listener) {
		synchronized (this) {
			super.addListener(listener);
			if (listeners.size() > 0) {
				registerReceiver();
			}
		}
	}

	@Override
	public void removeListener(ToggleListener listener) {
		synchronized (this) {
			super.removeListener(listener);
			if (listeners.size() <= 0) {
				unregisterReceiver();
			}
		}
	}

	/**
	 * Accepts only an Integer equal to 0 or 1; anything else throws.
	 */
	private void checkState(Object toState) throws Exception {
		if (!isSupported()) {
			throw new IOException("The auto syn is not supported!");
		}
		if (!(toState instanceof Integer) || 
				(1 != (Integer) toState && (Integer) toState != 0)) {
			throw new Exception ("Invalid state");
		}
	}

	private void registerReceiver() {
		if (isSupported() && syncReceiver == null) {
			// The receiver is seeded with the current state, so a broadcast without an actual
			// change does not notify. A registration failure is swallowed and leaves syncReceiver
			// set.
			int lastState = 0;
			try {
				lastState = (Integer)getCurrentState();
			} catch (Exception e) {
				DebugLog.debug(TAG, "auto sync is not supported!");
				return;
			}
			IntentFilter intentFilter = new IntentFilter(
					"com.android.sync.SYNC_CONN_STATUS_CHANGED");
			syncReceiver = new SyncStatusReceiver(lastState);
			try {
				appContext.registerReceiver(syncReceiver, intentFilter);
			} catch (Exception e) {
			}
		}
	}

	private void unregisterReceiver() {
		if (isSupported() && syncReceiver != null) {
			try {
				appContext.unregisterReceiver(syncReceiver);
			} catch (Exception e) {
			}
			// Cleared even if unregistering failed, so the next first listener registers a new
			// receiver.
			syncReceiver = null;
		}
	}

	private void setMasterSync(boolean state) {
		ContentResolver.setMasterSyncAutomatically(state);
	}

	private boolean getMasterSync() {
		return ContentResolver.getMasterSyncAutomatically();
	}

	private class SyncStatusReceiver extends BroadcastReceiver {
		private int lastState = 0;

		public SyncStatusReceiver(int _lastState) {
			lastState = _lastState;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null
					|| !"com.android.sync.SYNC_CONN_STATUS_CHANGED".equals(intent.getAction())) {
				return;
			}

			// The state check runs on a background executor. For example, with lastState 1 and
			// sync now off, state is 0, listeners are notified and lastState becomes 0; a repeat
			// broadcast with state still 0 notifies nobody.
			BackgroundExecutors.submit(new Runnable (){
				@Override
				public void run() {
					if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
						DebugLog.debug("Thread_detect", "" + TAG + " name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
					}
					
					try {
						int curState = lastState;
						int state = (Integer) getCurrentState();
						if (curState != state) {
							notifyListeners();
						}
						lastState = state;
					} catch (Exception e) {
						if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
							DebugLog.debugThrowable(TAG, "onChange but auto sync is not supported", e);
						}
					}
				}
			});
		}
	}
}
