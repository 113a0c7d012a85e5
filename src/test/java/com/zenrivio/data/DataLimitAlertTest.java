package com.zenrivio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.data.storage.DataStorageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The data limit alert: the ongoing notification's data row turns red (level 3) once the cycle's
 * used percent of the limit passes dm.cfg's notify_threshold; 2 is orange, 1 green.
 */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox (instrumentedPackages), so the notifier is made with this test's usage and limit.
@Config(instrumentedPackages = "com.zenrivio.batteryadvisor.alerts")
public class DataLimitAlertTest {

    @Test
    public void alertIsRaisedOnlyAboveTheThresholdAndNeverWhenTheThresholdIsNever() {
        Application app = RuntimeEnvironment.getApplication();
        new FakeNetworkStats().add(10077, true, 40L << 20, 0).add(10077, false, 20L << 20, 0).install();
        DataStorageSettings.setLong(app, "monthly_bandwidth", 70L << 20);
        DataStorageSettings.setInt(app, "notify_threshold", 80);
        assertTrue("60 MB of 70 MB is 85%", BatteryNotifier.getInstance(app).isThresholdReached(5));

        DeviceStatusManager status = DeviceStatusManager.getInstance(app);
        assertEquals(3, status.getDataLevel(81, 0));
        assertEquals(2, status.getDataLevel(80, 0));
        assertEquals(1, status.getDataLevel(50, 0));
        DataStorageSettings.setInt(app, "notify_threshold", 0);
        assertEquals(2, status.getDataLevel(100, 0));
    }
}
