package com.zenrivio.wifiprotection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Wi-Fi protection's rule: an IP keeps the first MAC seen for it on its network, and only the
 * gateway's IP showing another MAC is reported. The monitor reads the system's ARP table; the test
 * hands it its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ArpRuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final File systemTable = ArpTableMonitor.arpTable;

    @Before
    public void aNetworkWhoseGatewayIs192_168_1_1() throws Exception {
        ArpTableMonitor.arpTable = File.createTempFile("arp", "");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0; // 192.168.1.1, low byte first
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getStringExtra("connect_AP") + " clashes with " + intent.getStringExtra("clashed_AP"));
            }
        }, new IntentFilter("WIFI_PROTECTION_ARP_ISSUE_DETECTED"));
    }

    @After
    public void theSystemsTableAgain() {
        ArpTableMonitor.arpTable.delete();
        ArpTableMonitor.arpTable = systemTable;
    }

    /** The system's table holds these entries, and the network monitor scans it, as a start would. */
    private void scan(String... entries) throws Exception {
        try (FileWriter out = new FileWriter(ArpTableMonitor.arpTable)) {
            out.write("IP address       HW type     Flags       HW address            Mask     Device\n");
            for (String entry : entries) {
                String[] ipMac = entry.split(" ");
                out.write(ipMac[0] + "      0x1         0x2         " + ipMac[1] + "     *        wlan0\n");
            }
        }
        Robolectric.buildService(MonitorNetwork.class).create().startCommand(0, 1);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void onlyTheGatewayShowingAnotherMacIsReported() throws Exception {
        new ArpTableMonitor(); // a new monitor starts with an empty history
        scan("192.168.1.1 02:00:00:00:00:aa", "192.168.1.7 02:00:00:00:00:07", "192.168.1.9 00:00:00:00:00:00");
        assertEquals(List.of(), reports);
        // Another device's MAC changes: no report. Unknown and broadcast entries: none either.
        scan("192.168.1.1 02:00:00:00:00:aa", "192.168.1.7 02:00:00:00:00:77", "192.168.1.9 ff:ff:ff:ff:ff:ff");
        assertEquals(List.of(), reports);
        // The gateway's MAC changes: reported against the first one seen, every time.
        scan("192.168.1.1 02:00:00:00:00:bb");
        scan("192.168.1.1 02:00:00:00:00:cc");
        assertEquals(List.of("02:00:00:00:00:bb clashes with 02:00:00:00:00:aa",
                "02:00:00:00:00:cc clashes with 02:00:00:00:00:aa"), reports);
    }

    /** Joins the access point whose BSSID this is. */
    private void connectTo(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void anotherNetworksGatewayAtTheSameIpIsNoSpoof() throws Exception {
        new ArpTableMonitor();
        connectTo("02:00:00:00:01:00");
        scan("192.168.1.1 02:00:00:00:00:aa");
        // Another network, whose gateway has the same IP and its own MAC: nothing to report.
        connectTo("02:00:00:00:02:00");
        scan("192.168.1.1 02:00:00:00:00:bb");
        scan("192.168.1.1 02:00:00:00:00:bb");
        assertEquals(List.of(), reports);
        // There, its gateway's MAC changing is reported against that network's first one.
        scan("192.168.1.1 02:00:00:00:00:cc");
        assertEquals(List.of("02:00:00:00:00:cc clashes with 02:00:00:00:00:bb"), reports);
    }
}
