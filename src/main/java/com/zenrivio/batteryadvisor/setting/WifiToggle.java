/*
 * Controls Wi-Fi through WifiManager. It counts as supported only when the device reports the
 * Wi-Fi feature and both the Wi-Fi service and a Wi-Fi network entry exist. isEnabled reports
 * connection status, while getState reports the radio's own state.
 */
package com.zenrivio.batteryadvisor.setting;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

public class WifiToggle extends NetworkSetting {

	public WifiToggle(Context context, String name) {
		super(context, name);
	}

	@Override
	public boolean isSupported() {
		PackageManager pm = appContext.getPackageManager();
		boolean hasWifiFeature = pm.hasSystemFeature(PackageManager.FEATURE_WIFI);
		WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connMgr = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr != null ? connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		// All three must hold; a missing connectivity service gives a null info and so false.
		return hasWifiFeature && (wm != null) && (info != null);
	}

	@Override
	protected String getActionName() {
		return WifiManager.WIFI_STATE_CHANGED_ACTION;
	}

	@Override
	protected boolean isEnabled() {
		ConnectivityManager connMgr = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMgr != null) {
			NetworkInfo info = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (info != null) {
				// This reflects an active or pending connection, so Wi-Fi that is on but not
				// connected returns false.
				return info.isConnectedOrConnecting();
			}
		}

		return false;
	}

	@Override
	protected void setEnabled(boolean enable) {
		WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

		if (wm != null) {
			if (DebugLog.isLoggable("Wifi", Log.DEBUG)) {
				DebugLog.debug("Wifi", "set wifi enabled: " + enable);
			}

			wm.setWifiEnabled(enable);
		}
	}

	@Override
	protected int getState() {
		WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			int state = wm.getWifiState();
			if (DebugLog.isLoggable("Wifi", Log.DEBUG)) {
				DebugLog.debug("Wifi", "the state is " + state);
			}
			
			// Transitional states get their own codes: enabling maps to 2 and disabling to 3.
			// WIFI_STATE_UNKNOWN or any other value maps to -1, as does a missing service.
			switch (state) {
				case WifiManager.WIFI_STATE_ENABLED:
					return 1;
					
				case WifiManager.WIFI_STATE_DISABLED:
					return 0;
					
				case WifiManager.WIFI_STATE_ENABLING:
					return 2;
					
				case WifiManager.WIFI_STATE_DISABLING:
					return 3;
					
				default:
					return -1;
			}
		}

		return -1;
	}

}
