package com.zenrivio.remaintimelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.remaintimelib.db.BatteryDbHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The battery broadcasts are recorded and the remaining time estimated from them. */
@RunWith(RobolectricTestRunner.class)
public class RemainingTimeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void battery(int level, int status, int plugged) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendStickyBroadcast(changed);
        // The tracker's receiver, as the system hands it the broadcast (its registration keeps
        // the context of the first test in this process).
        new BatteryInfoReceiver().onReceive(app, changed);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void forgetTheRecords() {
        BatteryDbHelper.getInstance(app).getWritableDatabase().delete("BatteryRecord", null, null);
    }

    @Test
    public void batteryBroadcastsAreRecordedAndTheRemainingTimeEstimated() throws Exception {
        battery(91, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        Screens.acceptEula();
        SQLiteDatabase db = BatteryDbHelper.getInstance(app).getWritableDatabase();
        long before = DatabaseUtils.queryNumEntries(db, "BatteryRecord");
        for (int level = 90; level > 82; level--) {
            battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        }
        assertEquals("one row a level change", 8, DatabaseUtils.queryNumEntries(db, "BatteryRecord") - before);
        RemainTimeManager manager = RemainTimeManager.getInstance(app);
        assertEquals(83, manager.getBatteryLevel());
        assertTrue("an estimate from the recorded rate", manager.getRemainingTime() > 0);
    }

    @Test
    public void aStopBeforeTheStartsRegistrationHasRunLeavesTheBatteryUnwatched() {
        ReflectionHelpers.setStaticField(RemainTimeManager.class, "instance", null); // a tracker of this test's application
        RemainTimeManager manager = RemainTimeManager.getInstance(app);
        manager.start();
        manager.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED))
                .stream().anyMatch(r -> r instanceof BatteryInfoReceiver));
    }
}
