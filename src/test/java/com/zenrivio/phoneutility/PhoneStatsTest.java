package com.zenrivio.phoneutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.cleaner.memory.ProcessMemoryShadow;
import com.zenrivio.phoneutility.stats.StatsWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The statistics service records a snapshot of the phone when the battery reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class PhoneStatsTest {

    @Test
    public void theServiceWritesABatterySnapshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Screens(); // the system's sticky battery state: 80%, discharging
        Robolectric.buildService(UtilityService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        SQLiteDatabase db = new StatsWriter(app).getReadableDatabase();
        boolean written = false;
        for (int i = 0; i < 50 && !written; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor c = db.rawQuery("SELECT count(*) FROM snapshot", null)) {
                written = c.moveToFirst() && c.getInt(0) > 0;
            }
        }
        assertTrue(written);
        try (Cursor c = db.rawQuery("SELECT battery, charging, pss FROM snapshot", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(80, c.getInt(0));
            assertEquals(0, c.getInt(1));
            assertTrue(c.getLong(2) >= 50 * 1024);
        }
        // Each running package is listed beside the snapshot.
        try (Cursor c = db.rawQuery("SELECT package FROM package", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(app.getPackageName(), c.getString(0));
        }
    }
}
