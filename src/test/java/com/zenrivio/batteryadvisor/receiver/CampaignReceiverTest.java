package com.zenrivio.batteryadvisor.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.zenrivio.dynamicbranding.GPReferrerHandler;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The store's install referrer becomes a campaign hit and the branding.referrer values. */
// Its own sandbox, so the framework and its singletons are this start's.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.zenrivio.batteryadvisor.receiver"})
public class CampaignReceiverTest {

    @Test
    public void theInstallReferrerIsTrackedAndStored() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store&utm_medium=banner&utm_campaign=spring"));
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> hit = null;
        for (Map<String, String> each : GoogleAnalytics.getInstance(app).newTracker("UA-000000-1").hits) {
            if ("spring".equals(each.get("&cn"))) {
                hit = each;
            }
        }
        assertNotNull(hit);
        assertEquals("store", hit.get("&cs"));
        assertEquals("banner", hit.get("&cm"));

        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !GPReferrerHandler.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        Robolectric.buildIntentService(GPReferrerHandler.class, started).create().handleIntent();
        assertEquals("spring", app.getSharedPreferences("Analytics", 0).getString("campaign_name", null));
        assertEquals("store", app.getSharedPreferences("Analytics", 0).getString("utm_source", null));
    }
}
