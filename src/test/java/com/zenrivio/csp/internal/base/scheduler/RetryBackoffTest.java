package com.zenrivio.csp.internal.base.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.csp.internal.base.reportevent.DaUploadTask;
import com.zenrivio.csp.service.CspStartTest;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Its own sandbox (instrumentedPackages), so the CSP's singletons and service state start with this test.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = "com.zenrivio.csp.internal.base.scheduler")
public class RetryBackoffTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private volatile boolean serverDown;

    /**
     * While the analytics servers fail, the scheduler retries the upload after the policy's
     * growing intervals (300, 600, 1200, 7200 s), then keeps the last; once they answer, the events go.
     */
    @Test
    public void aFailingUploadBacksOffByThePolicysIntervals() throws Exception {
        for (String host : new String[] {"analytics.ccs.vendorcom.example", "flume.ccs.vendorcom.example"}) {
            StandInServer.route(host, "/v2/PostAnalyticsData", call -> {
                if (serverDown) {
                    call.reply(500, "{\"errorCode\":\"DA_500\",\"message\":\"unavailable\"}");
                }
            });
        }
        assertTrue(CspStartTest.runCsp(app, () -> CspStartTest.query(app, "SELECT deviceid FROM tb_deviceinfo") != null));
        serverDown = true;
        try {
            Screens.acceptEula();
            for (int i = 0; i < 100 && "0".equals(CspStartTest.query(app, "SELECT count(*) FROM tb_events")); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            Thread.sleep(2500); // the policy uploads app events every 2 s

            CspScheduler scheduler = CspScheduler.getInstance(app);
            DaUploadTask upload = new DaUploadTask(app);
            for (long interval : new long[] {300, 600, 1200, 7200, 7200}) {
                upload.getFrequency(); // as the scheduler asks before a run: picks the sources due
                scheduler.executeTask(app, upload);
                assertEquals(interval, upload.getNextRunTime());
            }
            assertTrue(!"0".equals(CspStartTest.query(app, "SELECT count(*) FROM tb_events")));

            serverDown = false;
            upload.getFrequency();
            scheduler.executeTask(app, upload);
            assertEquals("0", CspStartTest.query(app, "SELECT count(*) FROM tb_events"));
        } finally {
            serverDown = false;
        }
    }
}
