package com.zenrivio.batteryadvisor.wifioptimizer;

import java.io.Serializable;

/**
 * The Wi-Fi access point that names a zone: its SSID and its MAC (BSSID). Saved with the zone.
 */
public class AccessPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    String name;
    String mac;

    public AccessPoint() {
        this("", "");
    }

    public AccessPoint(String ssid, String bssid) {
        this.name = ssid;
        this.mac = bssid;
    }
}
