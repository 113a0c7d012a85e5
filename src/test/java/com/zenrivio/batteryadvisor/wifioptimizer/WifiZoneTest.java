package com.zenrivio.batteryadvisor.wifioptimizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/** Connecting to an access point makes a Wi-Fi zone, which the service keeps for its next start. */
@RunWith(RobolectricTestRunner.class)
public class WifiZoneTest {

    @Test
    public void aConnectedAccessPointBecomesAZoneThatOutlivesTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WifiOptService> service = Robolectric.buildService(WifiOptService.class).create();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();

        ServiceController<WifiOptService> again = Robolectric.buildService(WifiOptService.class).create();
        List<WifiZone> zones = again.get().loadZones();
        again.destroy();
        assertEquals(1, zones.size());
        assertEquals("02:00:00:00:00:01", zones.get(0).getMac());
        assertEquals(info.getSSID(), zones.get(0).getName());
    }
}
