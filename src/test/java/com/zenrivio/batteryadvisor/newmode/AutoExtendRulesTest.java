package com.zenrivio.batteryadvisor.newmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.utils.BatteryStatusManager;

import java.lang.reflect.Field;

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
     * Robolectric gives every test a new Application in the same process: the battery singletons
     * that an earlier test made still listen on its Application, so this test starts them anew.
     */
    @Before
    public void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {OptimizationManager.class, RuleManager.class, BatteryStatusManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Sends the level and waits (up to five seconds) until the timeout is the expected one. */
    private int timeoutAt(int level, int expected) throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        int timeout = 0;
        for (int i = 0; i < 250 && timeout != expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            timeout = Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        }
        return timeout;
    }

    @Test
    public void theSaveModeRunsBelowTheThresholdAndIsRestoredAboveIt() throws Exception {
        Screens.acceptEula();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        timeoutAt(50, 60000);
        OptimizationManager manager = OptimizationManager.getInstance(app);
        manager.enableAutoMode();
        ModeManager modes = manager.getModeManager();

        assertEquals("at the threshold nothing is saved", 60000, timeoutAt(40, 60000));
        assertNull(modes.peekRestoreModeName());
        assertEquals("below it the save mode shortens the timeout", 15000, timeoutAt(39, 15000));
        assertEquals("save", modes.peekRestoreModeName());
        assertEquals("back above it the setting is restored", 60000, timeoutAt(45, 60000));
    }
}
