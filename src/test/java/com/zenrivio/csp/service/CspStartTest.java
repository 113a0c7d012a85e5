package com.zenrivio.csp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.standin.CspHandler;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

// Its own sandbox (instrumentedPackages), so the CSP's singletons and service state start with this test.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = "com.zenrivio.csp.service")
public class CspStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the system's part: starts the service the app starts, then fires the scheduler's alarm until the condition holds. */
    public static boolean runCsp(Application app, Callable<Boolean> condition) throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        for (int i = 0; i < 100 && (service == null || !service.getComponent().getClassName().equals(CSPClientService.class.getName())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            service = shadowOf(app).getNextStartedService();
        }
        if (service != null) {
            Robolectric.buildService(CSPClientService.class, service).create();
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 80 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(250);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                Intent fired = shadowOf(alarm.operation).getSavedIntent();
                if (i % 4 == 3 && CspScheduledTaskManager.class.getName().equals(fired.getComponent().getClassName())) {
                    new CspScheduledTaskManager().onReceive(app, fired);
                }
            }
        }
        return condition.call();
    }

    public static String query(Application app, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("csp.db").getPath(), null, 0);
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /**
     * The analytics start connects the CSP client, whose service discovers the servers,
     * enrols a client id and fetches the policy: csp.db holds the stand-in's URLs, the id and
     * nonce it issued and its policy for the app id sent.
     */
    @Test
    public void theStartDiscoversEnrolsAndFetchesThePolicy() throws Exception {
        assertTrue(runCsp(app, () -> query(app, "SELECT deviceid FROM tb_deviceinfo") != null
                && query(app, "SELECT config FROM tb_policy") != null));

        assertTrue(query(app, "SELECT sdjson FROM tb_servicediscovery WHERE appid='YOUR_CSP_APP_ID'")
                .contains("https://basic-enroll.ccs.vendorcom.example/v2/api/"));
        String clientId = query(app, "SELECT deviceid FROM tb_deviceinfo");
        String nonce = StandInServer.handler(CspHandler.class).nonce(clientId);
        assertNotNull(nonce);
        assertEquals(nonce, query(app, "SELECT tempid FROM tb_deviceinfo"));
        String policyApp = query(app, "SELECT appId FROM tb_policy");
        assertTrue(StandInServer.posted("policy.ccs.vendorcom.example", "/").get(0).text()
                .contains("\"app_id\":\"" + policyApp + "\""));
        assertTrue(query(app, "SELECT config FROM tb_policy").contains("\"policy_id\":\"standin-battery\""));
    }
}
