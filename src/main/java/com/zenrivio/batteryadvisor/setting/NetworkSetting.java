/*
 * Base for toggles over a radio-like setting. Subclasses supply getState, isEnabled, setEnabled
 * and the broadcast action. Requested states are Integers, 1 on and 0 off, optionally with the
 * 0x10000 bit as a force flag. setState and canSetState validate through checkState and turn the
 * setting off only when forced or when isEnabled reports it is not in use. While at least one
 * listener is present, a receiver for the action re-reads the state on a background executor and
 * notifies listeners when the settled state changes.
 */
package com.zenrivio.batteryadvisor.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;

import java.io.IOException;

public abstract class NetworkSetting extends ObservableSetting {
	

	protected Context appContext = null;
	private BroadcastReceiver networkReceiver = null;

	public NetworkSetting(Context ctx, String name) {
		super(name);
		appContext = ctx.getApplicationContext();
	}

	@Override
	public Object applyState(Object curState) throws Exception {
		Object state = super.applyState(curState);
		if (state != null) {
			// The cast assumes the parent returns an Integer state.
			int ss = ((Integer)state).intValue();
			// transitional states (2, 3) count as on, -1 means no known state
			if (ss == 3 || ss == 2) {
				state = 1;
			}else if(ss == -1){
				state = null;
			}
		}
		return state;
	}

	@Override
	public Object setState(Object toState) throws IOException {
		checkState(toState);
		final Object curState = getCurrentState();
		// Example: 0x10000 gives ds 0 and ns 0x10000, a forced off; 1 gives ds 1 and ns 0.
		final int ds = ((Integer) toState).intValue() & ~0x10000;
		final int ns = ((Integer) toState).intValue() & 0x10000;
		if (ds == 1) {
			setEnabled(true);
		}else if(ds == 0){
			if (ns != 0) {
				setEnabled(false);
			}
			else if (!isEnabled()) {
				setEnabled(false);
			}
		}
		// Returns the state from before the change, so a caller can restore it later.
		return curState;
	}

	@Override
	public boolean canSetState(Object toState) throws IOException {
		checkState(toState);

		int curState = ((Integer) getCurrentState()).intValue();

		int ss = curState;
		int ds = ((Integer) toState).intValue() & ~0x10000;

		int force = ((Integer) toState).intValue() & 0x10000;
		// True only when the setting is not already off, the target is off, and the request is
		// forced or the setting is not in use. Example: current 1, target 0, isEnabled true gives
		// false; target 0x10000 gives true.
		return ss != 0 && ds == 0 && (force !=0 || !isEnabled());
	}

	@Override
	public void addListener(ToggleListener listener) {
		synchronized (this) {
			super.addListener(listener);
			// registerReceiver does nothing while a receiver exists, so extra listeners do not
			// register it twice.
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

	private void registerReceiver() {
		if (isSupported() && networkReceiver == null) {
			int curState = 0;
			try {
				curState = (Integer)getCurrentState();
			} catch (Exception e) {
				// If the current state cannot be read, no receiver is registered.
				return;
			}
			String actionName = getActionName();
			IntentFilter intentFilter = new IntentFilter(actionName);
			networkReceiver = new NetworkStateReceiver(curState);
			try	{
				appContext.registerReceiver(networkReceiver, intentFilter);
			}catch (Exception e) {
			}
		}
	}

	private void unregisterReceiver() {
		if (isSupported() && networkReceiver != null) {
			try {
				appContext.unregisterReceiver(networkReceiver);
			} catch (Exception e) {
			}
			// The reference is cleared even if unregistering threw, so the next listener registers
			// a fresh receiver.
			networkReceiver = null;
		}
	}

	@Override
	public Object getCurrentState() throws IOException {
		if (!isSupported())	{
        	throw new IOException("This device is not supported!");
		}
		
		return getState();
	}
	
	protected void checkState(Object toState) throws IOException {
		if (!isSupported())	{
        	throw new IOException("this network type is not supported!"+ " the action is"+getActionName());
		}
		
		if (!(toState instanceof Integer)) {
			throw new IllegalArgumentException("Please use Integer to set Wifi state!");
		}
		// Only the low 16 bits are checked, so 0x10000 passes as 0 and 0x10001 as 1.
		int state = ((Integer) toState).intValue() & 0xffff;
		if (1 != state && 0 != state) {
			throw new IllegalArgumentException("Please use Constants.STATE_ON and Constants.STATE_OFF to set network state!");
		}
	}
	
	protected abstract void setEnabled(boolean b);
	
	protected abstract boolean isEnabled();
	
	protected abstract String getActionName();
	
	protected abstract int getState() ;
	
	private class NetworkStateReceiver extends BroadcastReceiver {
		private int lastState = 0;

		public NetworkStateReceiver(int _lastState) {
			lastState = _lastState;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent == null || TextUtils.isEmpty(intent.getAction())) {
				return;
			}
			
			// getCurrentState can block, as BluetoothSetting waits for its adapter, so the check
			// runs off the receiver's thread.
			BackgroundExecutors.submit(new Runnable (){
				@Override
				public void run() {
					if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
						DebugLog.debug("Thread_detect", "BaseNetwork name=" + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
					}
					
					try {
						int curState = lastState;
						int state = (Integer) getCurrentState();
						// Transitional and unknown states update lastState but do not notify.
						// Example: 0 to 2 is silent, then 2 to 1 notifies once.
						if(curState != state && (state == 1 || state == 0)){
							notifyListeners();
						}
						lastState = state;
					} catch (Exception e) {
					}
				}
			});
		}
	}
}
