package com.zenrivio.batteryadvisor.newmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.zenrivio.utils.BatteryStatusManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule engine's threshold: auto mode saves below the auto-extend threshold and restores above it. */
@RunWith(RobolectricTestRunner.class)
public class AutoExtendRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test has a new Application while the process-wide managers stay; a screen of an earlier
     * test (the home page) has created them on its Application, so they are dropped here.
     */
    @Before
    public void dropManagersOfEarlierApplications() throws Exception {
        for (Class<?> c : new Class<?>[] {OptimizationManager.class, RuleManager.class, BatteryStatusManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private int timeoutAt(int level) throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
    }

    @Test
    public void theSaveModeRunsBelowTheThresholdAndIsRestoredAboveIt() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        timeoutAt(50);
        OptimizationManager manager = OptimizationManager.getInstance(app);
        manager.enableAutoMode();
        ModeManager modes = manager.getModeManager();

        assertEquals("at the threshold nothing is saved", 60000, timeoutAt(40));
        assertNull(modes.peekRestoreModeName());
        assertEquals("below it the save mode shortens the timeout", 15000, timeoutAt(39));
        assertEquals("save", modes.peekRestoreModeName());
        assertEquals("back above it the setting is restored", 60000, timeoutAt(45));
    }
}
