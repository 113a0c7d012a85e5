package com.zenrivio.csp.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.csp.internal.base.CspManager;
import com.zenrivio.csp.internal.base.events.CachedEvent;
import com.zenrivio.csp.internal.base.events.RegistrationData;
import com.zenrivio.csp.service.CspStartTest;
import com.zenrivio.standin.Call;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Its own sandbox (instrumentedPackages), so the CSP's singletons and service state start with this test.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = "com.zenrivio.csp.event")
public class CspEventTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The app's analytics events go through the CSP sink into tb_events, and the upload
     * task posts them in a batch with the enrolled client id; the table is then empty. The policy's
     * reportevent_flume 3 names two destinations, MSMQ (CSP_DataAnalytics) and Flume
     * (CSP_GenAnalytics): each gets the batch once.
     */
    @Test
    public void theAppsEventsAreStoredThenUploadedInABatch() throws Exception {
        int before = StandInServer.posted("analytics.ccs.vendorcom.example", "/v2/PostAnalyticsData").size();
        int beforeFlume = StandInServer.posted("flume.ccs.vendorcom.example", "/v2/PostAnalyticsData").size();
        assertTrue(CspStartTest.runCsp(app, () -> CspStartTest.query(app, "SELECT deviceid FROM tb_deviceinfo") != null));

        Screens.acceptEula();

        assertTrue(CspStartTest.runCsp(app, () -> StandInServer.posted("flume.ccs.vendorcom.example",
                "/v2/PostAnalyticsData").size() > beforeFlume
                && "0".equals(CspStartTest.query(app, "SELECT count(*) FROM tb_events"))));
        List<Call> posted = StandInServer.posted("analytics.ccs.vendorcom.example", "/v2/PostAnalyticsData");
        String batch = posted.get(before).text();
        assertTrue(batch.contains("\"clientid\":\"" + CspStartTest.query(app, "SELECT deviceid FROM tb_deviceinfo") + "\""));
        assertTrue(batch.contains("\"eventtype\":\"genappevent\""));
        assertTrue(batch.contains("\"Event.Category\":\"Heartbeat\""));
        assertEquals(200, posted.get(before).status());
        assertEquals(1, posted.stream().filter(call -> call.text().equals(batch)).count());
        assertEquals(1, StandInServer.posted("flume.ccs.vendorcom.example", "/v2/PostAnalyticsData").stream()
                .filter(call -> call.text().equals(batch)).count());
    }

    /** A cached event routed to a client's registration reaches the client's receiver, and routing says so. */
    @Test
    @Config(instrumentedPackages = "com.zenrivio.csp.internal.base.events") // a sandbox of its own too
    public void aRoutedEventReachesTheClient() {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("client.csp.event"));
        CachedEvent event = new CachedEvent();
        event.setEventData("{\"level\":5}");
        RegistrationData registration = new RegistrationData();
        registration.setRegistrationData("{\"eventid\":\"low\",\"eventcategory\":\"battery\",\"intent_filter\":\"client.csp.event\"}");

        assertTrue(CspManager.getInstance(app).routeEvent(event, registration));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"level\":5}", received.get(0).getStringExtra("event_data"));
    }
}
