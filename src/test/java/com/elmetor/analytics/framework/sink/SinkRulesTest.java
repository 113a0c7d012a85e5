package com.elmetor.analytics.framework.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A sink's filter (include, exclude) and key map, as the configuration declares them. */
@RunWith(RobolectricTestRunner.class)
public class SinkRulesTest {
    private static final String GA = "com.elmetor.analytics.plugin.googleanalytics.GoogleAnalyticsSinkPlugin";

    @Test
    public void eachSinkTakesWhatItsFilterLetsThroughUnderItsOwnKeys() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Track.initialize(app, new JsonConfigurationManager("{\"common\":{\"enabled\":\"true\"},"
                + "\"telemetrySinks\":["
                + "{\"name\":\"In\",\"typeFullName\":\"" + GA + "\",\"options\":{\"trackerId\":\"UA-rules-in\"},"
                + "\"filter\":{\"type\":\"include\",\"conditions\":[{\"attribute\":\"Event.Feature\",\"value\":\"battery|memory\"}]},"
                + "\"keyMap\":[{\"attributeKey\":\"Event.Trigger\",\"sinkKey\":\"&cd30\"}]},"
                + "{\"name\":\"Out\",\"typeFullName\":\"" + GA + "\",\"options\":{\"trackerId\":\"UA-rules-out\"},"
                + "\"filter\":{\"type\":\"exclude\",\"conditions\":[{\"attribute\":\"Event.Feature\",\"value\":\"battery\"}]}}]}"));

        Track.event("Boost").feature("Battery").trigger("Menu").finish();
        Track.event("Clean").feature("Storage").trigger("Menu").finish();

        Map<String, String> in = hit("UA-rules-in", "Boost");
        assertEquals("Menu", in.get("&cd30"));
        assertNull(in.get("&cd3"));
        assertNull(hit("UA-rules-in", "Clean"));

        assertNull(hit("UA-rules-out", "Boost"));
        assertEquals("Menu", hit("UA-rules-out", "Clean").get("&cd3"));
    }

    @Test
    public void anExceptionMarkedNotACrashGoesToGaAsNonFatal() throws Exception {
        Track.initialize(RuntimeEnvironment.getApplication(), new JsonConfigurationManager("{\"common\":{\"enabled\":\"true\"},"
                + "\"telemetrySinks\":[{\"name\":\"Ga\",\"typeFullName\":\"" + GA + "\",\"options\":{\"trackerId\":\"UA-rules-crash\"}}]}"));

        Track.exception("Caught").detail("caught").crash(false).finish();
        Track.exception("Crashed").detail("crashed").crash(true).finish();

        Tracker tracker = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).newTracker("UA-rules-crash");
        assertEquals(2, tracker.hits.size());
        assertEquals("0", tracker.hits.get(0).get("&exf"));
        assertEquals("1", tracker.hits.get(1).get("&exf"));
    }

    private static Map<String, String> hit(String trackerId, String event) {
        Tracker tracker = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).newTracker(trackerId);
        for (Map<String, String> hit : tracker.hits) {
            if (event.equals(hit.get("&cd1"))) {
                return hit;
            }
        }
        return null;
    }
}
