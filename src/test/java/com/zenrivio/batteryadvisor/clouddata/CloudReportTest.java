package com.zenrivio.batteryadvisor.clouddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.diagnostic.BatteryDbUtils;
import com.zenrivio.i.battery.BatteryDatabaseHelper;
import com.zenrivio.schedule.ScheduleEventReceiver;
import com.zenrivio.standin.Call;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.standin.StandInServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Its own sandbox, so the report's singletons are made at this test's start and the schedule reads
// the clock that the test moves.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = {"com.zenrivio.batteryadvisor.clouddata", "com.zenrivio.schedule", "com.zenrivio.sync"})
public class CloudReportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The report is off while the suite may be installed; once the suite is removed the daily
     * report posts the stored battery snapshots and, on the server's 200, clears them.
     */
    @Test
    public void afterTheSuiteIsRemovedTheDailyReportPostsTheSnapshotsAndClearsThem() throws Exception {
        // Nothing in the program writes the snapshots; five stand for what a collector left.
        SQLiteDatabase db = new BatteryDatabaseHelper(app).getWritableDatabase();
        for (int i = 0; i < 5; i++) {
            ContentValues row = new ContentValues();
            row.put("snapshot", "{\"lvl\":" + (90 - i) + "}");
            db.insert("BatterySnapShotTable", null, row);
        }
        db.close();

        int before = StandInServer.posted("appcloud.vendor.example", "/rep/v1/devices/").size(); // calls of earlier tests
        Screens.acceptEula();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(32));
        app.sendBroadcast(new Intent(app, ScheduleEventReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(before, StandInServer.posted("appcloud.vendor.example", "/rep/v1/devices/").size());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.quavevex.suite")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(32));
        app.sendBroadcast(new Intent(app, ScheduleEventReceiver.class)); // the schedule's alarm
        List<Call> reports = StandInServer.posted("appcloud.vendor.example", "/rep/v1/devices/");
        for (int i = 0; i < 100 && (reports.size() == before || new BatteryDbUtils(app).countSnapshots() > 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            reports = StandInServer.posted("appcloud.vendor.example", "/rep/v1/devices/");
        }
        assertEquals(before + 1, reports.size());
        JSONObject report = new JSONObject(reports.get(before).text());
        assertEquals(5, report.getJSONArray("bss").length());
        assertEquals("Android", report.getJSONObject("dev").getString("os"));
        assertTrue(reports.get(before).path.endsWith("/battery/status"));
        assertEquals(0, new BatteryDbUtils(app).countSnapshots());
    }
}
