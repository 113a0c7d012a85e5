/*
 * No-op WifiStateListener, so a listener can override only the callbacks it needs, as the
 * WifiZoneManager listener does.
 */
package com.zenrivio.batteryadvisor.wifioptimizer;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.telephony.CellLocation;

public class WifiStateAdapter implements WifiStateListener {

	@Override
	public void onWifiStateChanged( int state ) {
		
	}

	@Override
	public void onSupplicantStateChanged( SupplicantState state ) {
		
	}

	@Override
	public void onWifiInfoChanged( WifiInfo info ) {
		
	}

	@Override
	public void onCellLocationChanged( CellLocation location ) {
		
	}

	@Override
	public void onRssiChanged( int rssi ) {
		
	}
}
