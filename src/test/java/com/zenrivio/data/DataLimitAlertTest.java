package com.zenrivio.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.data.storage.DataStorageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data row's alert level that the ongoing notification shows (3 red raises it, 2 orange,
 * 1 green), from the cycle's used percent of the limit and dm.cfg's notify_threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLimitAlertTest {

    @Test
    public void alertIsRaisedOnlyAboveTheThresholdAndNeverWhenTheThresholdIsNever() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStatusManager status = DeviceStatusManager.getInstance(app);
        DataStorageSettings.setInt(app, "notify_threshold", 80);
        assertEquals(3, status.getDataLevel(81, 0));
        assertEquals(2, status.getDataLevel(80, 0));
        assertEquals(1, status.getDataLevel(50, 0));

        DataStorageSettings.setInt(app, "notify_threshold", 0);
        assertEquals(2, status.getDataLevel(100, 0));
    }
}
