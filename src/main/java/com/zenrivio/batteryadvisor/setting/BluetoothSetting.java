/*
 * Controls the Bluetooth adapter as a network toggle. The constructor starts a background thread
 * that looks up the default adapter only if the device has the Bluetooth feature. It then sets
 * adapterReady and wakes any waiters. Each query first blocks in waitForAdapter until that
 * happens, so a null adapter afterwards means the feature is missing or the lookup failed.
 * getState maps adapter states to 1 on, 0 off, 2 turning on, 3 turning off and -1 otherwise, the
 * codes NetworkSetting interprets.
 */
package com.zenrivio.batteryadvisor.setting;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

@TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BluetoothSetting extends NetworkSetting {
	/**
	 * Written by the init thread and read by callers on other threads after waitForAdapter
	 * returns.
	 */
	private volatile BluetoothAdapter bluetoothAdapter = null;
	private volatile boolean adapterReady = false;
	private Object lock = new Object();
	public BluetoothSetting(Context ctx, String name) {
		super(ctx, name);
		startAdapterInit();
	}

	@Override
	public boolean isSupported() {
		waitForAdapter();
		return bluetoothAdapter != null;
	}
	
	@Override
	protected int getState() {
		int state = -1;
		waitForAdapter();
		switch (bluetoothAdapter != null ? bluetoothAdapter.getState() : -1) {
		case BluetoothAdapter.STATE_ON:
			state = 1;
			break;
		case BluetoothAdapter.STATE_OFF:
			state = 0;
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			state = 2;
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			state = 3;
			break;
		}
		return state;
	}
	
	@Override
	protected String getActionName() {
		return BluetoothAdapter.ACTION_STATE_CHANGED;
	}
	
	@Override
	protected void setEnabled(boolean enable) {
		waitForAdapter();
	
		if(enable) {
			if (bluetoothAdapter != null) {
				bluetoothAdapter.enable();
			}
		}else {
			if (bluetoothAdapter != null) {
				bluetoothAdapter.disable();
			}
		}
	}
	
	private class BluetoothInitThread extends Thread
	{
		public BluetoothInitThread()
		{
		}
		
		@Override
		public void run()
		{
			Looper.prepare();

			// Holding lock while setting the adapter and the flag means waiters see both together.
			synchronized (lock) {
				if (appContext.getPackageManager().hasSystemFeature (
						PackageManager.FEATURE_BLUETOOTH)) {
					try {
						bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					}
					catch (Exception e) {
						DebugLog.error("Bluetooth", e.toString());
					}
				}
				// The flag is set even when the feature is missing or the lookup throws, so
				// waiters are never left blocked on those paths.
				adapterReady = true;
				lock.notifyAll();
			}
			Looper.myLooper().quit();
		}
	}
	
	private void startAdapterInit() {		
		new BluetoothInitThread().start();
	}
	
	private void waitForAdapter()
	{
		synchronized (lock) {
			// The loop re-checks after each wakeup. An interrupt is ignored and the wait resumes.
			while(!adapterReady) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
	}
	
	@Override
	protected boolean isEnabled() {
		waitForAdapter();
		// A missing adapter counts as off.
		int status = (bluetoothAdapter != null ? bluetoothAdapter.getState() : BluetoothAdapter.STATE_OFF);
		if(status != BluetoothAdapter.STATE_ON){
			return false;
		}else{
			AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			boolean bluetoothSco = am.isBluetoothScoOn();
			boolean bluetoothA2dp = am.isBluetoothA2dpOn();
			boolean isMusicActive = am.isMusicActive();
			if(DebugLog.isLoggable("Bluetooth", Log.DEBUG)) {
				DebugLog.debug("Bluetooth", "----bluetoothSco=" + bluetoothSco);
				DebugLog.debug("Bluetooth", "----bluetoothA2dp=" + bluetoothA2dp);
				DebugLog.debug("Bluetooth", "----isMusicActive=" + isMusicActive);
			}
			// The setting counts as in use only for SCO audio, or for A2DP while music plays.
			// Example: A2DP on with no music gives false; SCO on gives true.
			return bluetoothSco | (bluetoothA2dp & isMusicActive);  
		}
	}
}
