/*
 * Callbacks for Wi-Fi, supplicant, RSSI and cell location changes; WifiStateMonitor calls them,
 * with the Wi-Fi ones passed through its handler.
 */
package com.zenrivio.batteryadvisor.wifioptimizer;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.telephony.CellLocation;

public interface WifiStateListener {
	public void onWifiStateChanged( int state );
	public void onSupplicantStateChanged( SupplicantState state );
	public void onWifiInfoChanged( WifiInfo info );
	public void onCellLocationChanged( CellLocation location );
	public void onRssiChanged( int rssi );
}
