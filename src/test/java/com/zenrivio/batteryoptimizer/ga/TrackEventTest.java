package com.zenrivio.batteryoptimizer.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.leanplum.Leanplum;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A screen's event goes through Track and the broadcaster to each sink the JSON declares. */
@RunWith(RobolectricTestRunner.class)
public class TrackEventTest {

    @Test
    public void theHomeScreenReachesEachDeclaredSink() {
        Application app = RuntimeEnvironment.getApplication();
        Screens.acceptEula();
        String screen = app.getString(R.string.ga_screen_main);

        assertEquals(screen, ReflectionHelpers.getStaticField(Leanplum.class, "lastState"));

        Tracker tracker = GoogleAnalytics.getInstance(app).newTracker("UA-000000-1");
        Map<String, String> hit = null;
        for (Map<String, String> each : tracker.hits) {
            if (screen.equals(each.get("&cd"))) {
                hit = each;
            }
        }
        assertNotNull(hit);
        assertEquals("screenview", hit.get("&t"));
        assertEquals(app.getString(R.string.ga_feature_application), hit.get("&cd2"));
    }
}
