package com.zenrivio.csp.internal.base.reportevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.scheduler.ETaskStatus;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.service.CspStartTest;
import com.zenrivio.standin.StandInRunner;

import java.util.List;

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
    private static final String TWO_TYPES = "00000000-0000-0000-0000-0000000000f2";
    private final Application app = RuntimeEnvironment.getApplication();

    private static String event(String sourceId, String message) throws Exception {
        return event(APP, "genappevent", sourceId, message);
    }

    private static String event(String appId, String type, String sourceId, String message) throws Exception {
        JSONObject data = new JSONObject().put("Event.Category", "Test").put("Event.Label", message);
        JSONObject event = new JSONObject().put("applicationID", appId).put("eventType", type)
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

    /**
     * The app's policy (served: warnings every 1400 s, app events every 3600 s): with the type the
     * store lists first due in 100 s and the other in 1000 s, an upload run sends the first.
     */
    @Test
    @Config(instrumentedPackages = "com.zenrivio.csp.internal.base.cache") // its own sandbox: a new process
    public void anUploadRunSendsTheTypeDueFirst() throws Exception {
        CspStartTest.runCsp(app, () -> CspStartTest.query(app, "SELECT deviceid FROM tb_deviceinfo") != null);
        new PolicyClient(app, true).getMergedPolicy(TWO_TYPES, PolicyLookup.cacheServerThenDefault);
        ReportEventClient client = new ReportEventClient(app);
        assertTrue(client.reportEvent(event(TWO_TYPES, "genappevent", "a-source", "app event")));
        assertTrue(client.reportEvent(event(TWO_TYPES, "warning", "a-source", "warning")));

        List<String> types = new CspEventStore(app).getEventTypes(TWO_TYPES);
        long now = CspClock.getCurrentUnixSeconds();
        CspEventUploadStore uploads = new CspEventUploadStore(app);
        String first = types.get(0);
        String last = types.get(1);
        uploads.storeUploadTime(TWO_TYPES, first, String.valueOf(now - (first.equals("warning") ? 1400 : 3600) + 100));
        uploads.storeUploadTime(TWO_TYPES, last, String.valueOf(now - (last.equals("warning") ? 1400 : 3600) + 1000));

        DaUploadTask upload = new DaUploadTask(app);
        assertTrue(upload.getFrequency() <= 100); // as the scheduler asks before a run
        // the scheduler runs the task at once when its last run is older than that
        assertEquals(ETaskStatus.TaskSucceeded, upload.getStatus());

        assertEquals("0", count("appId='" + TWO_TYPES + "' AND eventType='" + first + "'"));
        assertEquals("1", count("appId='" + TWO_TYPES + "' AND eventType='" + last + "'"));
    }
}
