/*
 * Saves and restores the list of Wi-Fi zones; WifiOptService implements it.
 */
package com.zenrivio.batteryadvisor.wifioptimizer;

import java.util.List;

public interface WifiZoneStorage {
	public void saveZones(List<WifiZone> zones);
	public List<WifiZone> loadZones();
}
