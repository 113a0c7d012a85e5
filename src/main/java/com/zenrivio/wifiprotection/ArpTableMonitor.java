package com.zenrivio.wifiprotection;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.reporting.ReportManager;
import com.zenrivio.wsstorage.StateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ArpTableMonitor {
	private static final String logTag = ArpTableMonitor.class.getSimpleName();

	/**
	 * Shared IP-to-MAC history, keyed by the access point's BSSID and the IP, as an IP names another
	 * device on another network; kept in insertion order and capped at 100 entries by dropping the
	 * oldest.
	 */
	private static LinkedHashMap<String, String> ipToMacMap = new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = -1631147581567215494L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > 100;
		}
	};
	/** The system's ARP table (a field, so that a test can hand it a table of its own). */
	static File arpTable = new File("/proc/net/arp");
	private static Context appContext = null;
	private String gatewayIp = null;
	private String bssid = null;
    private WifiManager wifiManager = null;

	public ArpTableMonitor() {
		clearArpCache();
		DebugLog.debug(logTag, "created Map and ARP table");
	}

	private String ipFromInt(int integerIp) {
		return Integer.toString((integerIp) & 0xff) + "."
				+ Integer.toString((integerIp >>>= 8) & 0xff) + "."
				+ Integer.toString((integerIp >>>= 8) & 0xff) + "."
				+ Integer.toString((integerIp >>>= 8) & 0xff);
	}

	/**
	 * Records each IP's first seen MAC and broadcasts an ARP issue when the gateway IP later shows
	 * a different MAC.
	 */
	public void updateFromArp(Context ctx) throws IOException {
		boolean isArpTableBlank = true;
		appContext = ctx;
		wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);		
        if (wifiManager != null) {
		  // The gateway is read fresh on each scan so a network change is compared against the
		  // current gateway.
		  gatewayIp = ipFromInt(wifiManager.getDhcpInfo().gateway);
		  bssid = wifiManager.getConnectionInfo().getBSSID();
        }
        else {
           return;
        }
		
		// Only the lines after the header that starts with "IP" are parsed; fields split on runs
		// of spaces, with the IP at index 0 and the MAC at index 3.
		BufferedReader br = new BufferedReader(new FileReader(arpTable));
		try {
		String line;
		while ((line = br.readLine()) != null) {
			if (line.startsWith("IP")) {
				while ((line = br.readLine()) != null) {
					String[] fields = line.split("[ ]+");
					String lineIP = fields[0];
					String lineMAC = fields[3];
					if (DebugLog.isLoggable(logTag, Log.DEBUG))
						DebugLog.debug(logTag, "IP: " + fields[0] + " MAC: " + fields[3]);

					// All-zero MACs are skipped so they are never stored or compared.
					if (lineMAC.equalsIgnoreCase("00:00:00:00:00:00")) {
						continue;
					}

					// ignore broadcast ip's
					if (lineMAC.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")) {
						continue;
					}

					// A known IP keeps its first MAC on this network; a different MAC is reported
					// but never replaces the stored one.
					if (ipToMacMap.containsKey(bssid + " " + lineIP)) {
						// we have a collision
						String macAddress = ipToMacMap.get(bssid + " " + lineIP);
						if (!lineMAC.equalsIgnoreCase(macAddress)) {
							if (DebugLog.isLoggable(logTag, Log.DEBUG))
								DebugLog.debug(logTag, "Found collision! IP:" + lineIP + " has MAC: " + lineMAC
										+ " and " + macAddress);
							if (lineIP.equalsIgnoreCase(gatewayIp)) {
								DebugLog.error(logTag, "ARP spoofing detected in connected network, Notify User");
								StateManager sm = StateManager.getInstance(appContext.getApplicationContext());
								// The alert is suppressed when either MAC is listed as a buddy in
								// StateManager.
								if (sm.containsBuddy(lineMAC) == false && sm.containsBuddy(macAddress) == false) {
									Intent intent = new Intent(
										"WIFI_PROTECTION_ARP_ISSUE_DETECTED")
										.putExtra("connect_AP",
												lineMAC)
										.putExtra("clashed_AP",
												macAddress);
									LocalBroadcastManager.getInstance(appContext)
										.sendBroadcast(intent);

									ReportManager.getInstance().trackEvent(
										"Wi-Fi Protection",
										"security issue detected",
										"At-"
												+ lineMAC,
										0L);
								}
							}
						}
					} else {
						ipToMacMap.put(bssid + " " + lineIP, lineMAC);
					}
				}
				// The reader is closed here because of the early return; the table is treated as
				// blank only when the header is the first line.
				br.close();
				return;
			}
			// Any line before the header means the table is not blank
			isArpTableBlank = false;
		}
		if (isArpTableBlank) {
			DebugLog.error(logTag, "ARP table is blank");
		}
		} finally {
			br.close();
		}
	}

	/**
	 * Clears the static map, which affects every monitor instance.
	 */
	public void clearArpCache() {
		ipToMacMap.clear();
	}
}
