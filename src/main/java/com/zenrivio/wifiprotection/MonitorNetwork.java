/*
 * Runs an ARP table scan for each received intent, but only while the user has Wi-Fi protection
 * switched on. Any exception from the scan is logged at warn level and dropped.
 */
package com.zenrivio.wifiprotection;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.wsstorage.StateManager;

import java.io.FileNotFoundException;

public class MonitorNetwork extends IntentService {
	/**
	 * Created on first use and kept in a static field, so the IP-to-MAC history survives across
	 * intents for as long as the process lives.
	 */
	private static ArpTableMonitor arpMonitor = null;

	public MonitorNetwork() {
		super("MonitorNetwork");
	}

	@Override
	protected synchronized void onHandleIntent(Intent intent) {

		StateManager sm = StateManager.getInstance(getApplicationContext());
		if (sm.isUserSelectedWiFiProtectionOn() == true) {	
			try {		
				if (arpMonitor == null) {
					arpMonitor = new ArpTableMonitor();
				}
				
				arpMonitor.updateFromArp(getApplicationContext());
			} catch (FileNotFoundException fnfe) {
				if (DebugLog.isLoggable("MonitorNetwork", Log.WARN)) {
					DebugLog.warn("MonitorNetwork", "Caught FileNotFoundException [" + fnfe.toString()
							+ "]");
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable("MonitorNetwork", Log.WARN)) {
					DebugLog.warn("MonitorNetwork", "Caught exception [" + e.toString()
							+ "]");
				}
			}
		} 
	}
}
