package com.zenrivio.batteryadvisor.contribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.zenrivio.remaintimelib.db.BatteryDbHelper;
import com.zenrivio.remaintimelib.db.BatteryRecord;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the remaining and charging time rest on. */
@RunWith(RobolectricTestRunner.class)
public class RemainingTimeRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void record(BatteryDbHelper db, long time, int level, int status, int plugged) {
        BatteryRecord r = new BatteryRecord();
        r.setTime(time);
        r.setLevel(level);
        r.setScale(100);
        r.setStatus(status);
        r.setPlugged(plugged);
        db.saveRecord(r);
    }

    @Test
    public void recordsGiveTheTimePerLevelOnlyWhenThereAreEnough() {
        BatteryDbHelper db = BatteryDbHelper.getInstance(app);
        for (int i = 0; i < 3; i++) {
            record(db, i * 60000L, 80 - i, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        }
        assertEquals("too few records: no estimate", 0, db.computeRemainingTime(5, 200));

        for (int i = 3; i < 7; i++) {
            record(db, i * 60000L, 80 - i, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        }
        assertEquals(60000, db.computeRemainingTime(5, 200));

        for (int i = 0; i < 7; i++) {
            record(db, 1000000L + i * 90000L, 50 + i, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        }
        assertEquals("charging is timed on its own records", 90000, db.computeChargingTime(5, 100, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("per plug type", 0, db.computeChargingTime(5, 100, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals("charging records leave the discharge rate", 60000, db.computeRemainingTime(5, 200));
    }

    @Test
    public void theCalculatorSharesTheChargeLeftAmongTheContributions() {
        battery(50);
        TimeCalculator calculator = TimeEstimator.getInstance(app).getCalculator();
        long atHalf = calculator.calculateTime();
        battery(25);
        assertEquals(atHalf / 2, calculator.calculateTime());

        // Wi-Fi is on: switching it off (forced) takes its contribution away and gains time;
        // a setting that contributes nothing gains nothing.
        assertTrue(TimeEstimator.getInstance(app).estimateTime(Collections.<String, Object>singletonMap("wifi", 0x10000)) > 0);
        assertEquals(0, TimeEstimator.getInstance(app).estimateTime(Collections.<String, Object>singletonMap("bt", 0)));
    }

    @Test
    public void aChangeWorthLessThanAMinuteCountsAsOneMinute() {
        battery(50);
        ContributionWeights weights = ContributionWeights.getInstance(app);
        TimeEstimator.getInstance(app).getCalculator().calculateTime();
        int timeout = (int) Math.round(weights.getContributors().get("timeout") / weights.getBaseWeights().get("timeout"));
        // A screen timeout one second shorter or longer moves the time by a few seconds only.
        int changed = timeout >= 1000 ? timeout - 1000 : timeout + 1000;
        assertEquals(60000, TimeEstimator.getInstance(app).estimateTime(Collections.<String, Object>singletonMap("timeout", changed)));
    }

    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }
}
