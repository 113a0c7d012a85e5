/*
 * Callbacks for entering or leaving a Wi-Fi zone and for cell updates.
 */
package com.zenrivio.batteryadvisor.wifioptimizer;

public interface WifiZoneListener {
	public void onZoneEntered(WifiZone zone);
	public void onCellUpdated(WifiZone zone, Cell cell);
	public void onZoneExited(WifiZone zone);
}
