package com.zenrivio.csp.internal.base.reportevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.service.CspStartTest;
import com.zenrivio.standin.StandInRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Its own sandbox (instrumentedPackages), so the CSP's singletons and service state start with this test.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = "com.zenrivio.csp.internal.base.reportevent")
public class EventFilterTest {
    private static final String APP = "00000000-0000-0000-0000-0000000000f1";
    private final Application app = RuntimeEnvironment.getApplication();

    private static String event(String sourceId, String message) throws Exception {
        JSONObject data = new JSONObject().put("Event.Category", "Test").put("Event.Label", message);
        JSONObject event = new JSONObject().put("applicationID", APP).put("eventType", "genappevent")
                .put("timestamp", "1").put("sourceId", sourceId).put("event_data", data);
        return new JSONObject().put("event", event).toString();
    }

    private String count(String where) {
        return CspStartTest.query(app, "SELECT count(*) FROM tb_events WHERE " + where);
    }

    /**
     * The app's policy (served: at most 1024 bytes an event, rejected events not reported, source
     * "blocked-source" blacklisted for genappevent): a blacklisted or oversized event is dropped, a
     * fitting one is stored.
     */
    @Test
    public void blacklistedAndOversizedEventsAreNotStored() throws Exception {
        CspStartTest.runCsp(app, () -> CspStartTest.query(app, "SELECT deviceid FROM tb_deviceinfo") != null);
        new PolicyClient(app, true).getMergedPolicy(APP, PolicyLookup.cacheServerThenDefault);
        ReportEventClient client = new ReportEventClient(app);

        assertTrue(client.reportEvent(event("fine-source", "short")));
        assertFalse(client.reportEvent(event("blocked-source", "short")));
        client.reportEvent(event("fine-source", new String(new char[2000]).replace('\0', 'x')));

        assertEquals("1", count("appId='" + APP + "'"));
        assertEquals("0", count("data LIKE '%xxxxxxxxxx%'"));
    }
}
