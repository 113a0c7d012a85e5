package com.zenrivio.data;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.telephony.TelephonyManager;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Plays the system's netstats service for NetworkStatsManager (Robolectric has no shadow that
 * serves usage buckets): each added entry is one uid's mobile bytes in the foreground or default
 * (background) set. Installing it also gives the SIM a subscriber id and grants READ_PHONE_STATE.
 */
public final class FakeNetworkStats {
    private final NetworkStats summary = new NetworkStats(0L, 4);

    public FakeNetworkStats add(int uid, boolean foreground, long rxBytes, long txBytes) {
        summary.insertEntry("rmnet0", uid, foreground ? NetworkStats.SET_FOREGROUND : NetworkStats.SET_DEFAULT,
                NetworkStats.TAG_NONE, rxBytes, 1L, txBytes, 1L, 0L);
        return this;
    }

    public FakeNetworkStats install() {
        Application app = RuntimeEnvironment.getApplication();
        ClassLoader loader = getClass().getClassLoader();
        Object session = Proxy.newProxyInstance(loader, new Class<?>[] {INetworkStatsSession.class},
                (proxy, method, args) -> method.getName().equals("getSummaryForAllUid") ? summary.clone() : null);
        Object service = Proxy.newProxyInstance(loader, new Class<?>[] {INetworkStatsService.class},
                (proxy, method, args) -> method.getName().startsWith("openSession") ? session : null);
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(Context.NETWORK_STATS_SERVICE,
                new NetworkStatsManager(app, (INetworkStatsService) service));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000001");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return this;
    }
}
