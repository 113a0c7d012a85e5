/*
 * Reads the current battery state from the sticky ACTION_BATTERY_CHANGED broadcast into a
 * BatteryInfo2, and forwards live battery-change broadcasts to registered listeners. Listeners and
 * state callbacks are kept in UniqueItemList collections, and each notify method iterates over
 * their snapshot(). A BatteryChangeReceiver is registered when a listener is added and no receiver
 * exists yet, except on manufacturers whose name contains "samsung". It is unregistered when the
 * listener count drops to zero. notifyStart and notifyStop are package-private and are triggered
 * from within this package.
 */
package com.zenrivio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;

/**
 * Utility class used to retrieve battery power info.
 */
public class BatteryMonitor {

    protected static String tag = "BatteryManager";
    private static volatile BatteryMonitor sInstance = null;
	
	/**
	 * Always the application context, so registrations made here are not tied to an activity's
	 * lifetime.
	 */
	protected final Context context;
	protected final ItemCollection<BatteryStateCallback> stateCallbacks = new UniqueItemList<BatteryStateCallback>();
	protected final ItemCollection<BatteryListener> listeners = new UniqueItemList<BatteryListener>();
	/**
	 * Non-null exactly while a live receiver is registered. It is read and changed only inside
	 * synchronized (this) blocks.
	 */
	protected BatteryChangeReceiver receiver;
	
	public interface BatteryStateCallback {
		void onStart();
		void onStop();
	}
	
	public interface BatteryListener{
		void onBatteryChanged();
		void onBatteryInfo(BatteryInfo2 info);
		
	}
	
	/**
	 * Package-private, so instances are created only from within this package.
	 */
	BatteryMonitor(final Context ctx) {
		super();
		this.context = ctx.getApplicationContext();
	}
	
	public static final class BatteryInfo2{
		public boolean plugged;
        public int pluggedState;
		public int status;
		public int level;
		public int scale;
        public int temperature;
		public int voltage;
		public int health;
		
		@Override
		public String toString() {
			return new StringBuilder(128).append("BatteryInfo { plugged = ").append(this.plugged)
			        .append(", pluggedState = ").append(this.pluggedState)
					.append(", level = ").append(this.level)
					.append(", scale = ").append(this.scale)
                    .append(", temperature = ").append(this.temperature)
					.append(", voltage = ").append(this.voltage).append(" }").toString();
		}
	}
	
	public BatteryInfo2 getBatteryInfo() {
		final BatteryInfo2 i = new BatteryInfo2();
		// Passing a null receiver returns the last sticky battery intent without registering
		// anything. When that intent is null, every field keeps its default of zero or false.
		final Intent b = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (null != b){
			// plugged collapses the plug source to a boolean. pluggedState keeps the raw value, or
			// -1 when the extra is missing.
			i.plugged = 0 != b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            i.pluggedState = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            i.status = b.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			// level is relative to scale, so a percentage is level * 100 / scale; for example,
			// level 45 with scale 100 is 45%. A missing scale leaves it at 0.
			i.level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			i.scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            i.temperature = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			i.voltage = b.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			i.health = b.getIntExtra(BatteryManager.EXTRA_HEALTH, 1);
		}
		if(DebugLog.isLoggable(tag, Log.DEBUG)) {
			DebugLog.debug(tag, "getBatteryInfo() returned " + i);
		}
		return i;
	}
	
	public void addStateCallback(final BatteryStateCallback callback) {
		this.stateCallbacks.add(callback);
	}
	
	public void removeStateCallback(final BatteryStateCallback callback) {
		this.stateCallbacks.remove(callback);
	}
	
	public void addListener(final BatteryListener listener) {
		this.listeners.add(listener);
		synchronized (this) {
			if(this.listeners.size()>0) {
			    String vendor = Build.MANUFACTURER;
			    // The battery change receiver is not registered on Samsung devices
			    if (((!TextUtils.isEmpty(vendor) && !vendor.contains("samsung")) ||
			            TextUtils.isEmpty(vendor)) && this.receiver == null) {
                    this.receiver = new BatteryChangeReceiver();
                    final IntentFilter ift = new IntentFilter();
                    ift.addAction(Intent.ACTION_BATTERY_CHANGED);
                    this.context.registerReceiver(this.receiver, ift);
			    }
			    
			}
		}
	}
	
	public void removeListener(final BatteryListener listener) {
		this.listeners.remove(listener);
		synchronized (this) {
			// The receiver is unregistered only when the last listener leaves, which lets a later
			// addListener register a new one.
			if(this.listeners.size()==0 && this.receiver!=null) {
				this.context.unregisterReceiver(this.receiver);
				this.receiver = null;
			}
		}
	}
	
	void notifyStart() {
		for(BatteryStateCallback batteryStateCallback : this.stateCallbacks.snapshot()) {
			batteryStateCallback.onStart();
		}
	}
	
	void notifyStop() {
		for(BatteryStateCallback batteryStateCallback : this.stateCallbacks.snapshot()) {
			batteryStateCallback.onStop();
		}
	}
	
	void notifyBatteryChanged() {
		for(BatteryListener listener : this.listeners.snapshot()) {
			listener.onBatteryChanged();
		}
	}
	
	/**
	 * Delivers every broadcast as onBatteryChanged; listeners that need values call getBatteryInfo
	 * themselves.
	 */
	class BatteryChangeReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(final Context context, final Intent intent) {
			notifyBatteryChanged();
		}
	}
}
