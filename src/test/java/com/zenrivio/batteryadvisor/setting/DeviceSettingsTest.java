/*
 * Checks the rules of three DeviceManager toggles against Settings and ContentResolver values set
 * up in each test. canSetState says whether a target value counts as an optimization. applyState
 * sets the value and returns the one it replaced, or null when nothing changed. setState sets a
 * value without that check. Sync may only be switched off, and timeout and brightness may only be
 * lowered, though brightness also accepts 1000.
 */
package com.zenrivio.batteryadvisor.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncIsOnlySwitchedOffAndThenBackOn() throws Exception {
        // Master sync starts on, so the toggle's state is 1.
        ContentResolver.setMasterSyncAutomatically(true);
        SettingControl sync = DeviceManager.getInstance(app).findToggle("sync");

        assertFalse("only off is an optimization", sync.canSetState(1));
        assertEquals("the state before", 1, sync.applyState(0));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        // A second switch-off finds sync already off and returns null.
        assertNull("already off", sync.applyState(0));
        // setState turns sync back on even though canSetState refused 1.
        sync.setState(1);
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void timeoutAndBrightnessAreOnlyLoweredOrSetToAuto() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        SettingControl timeout = DeviceManager.getInstance(app).findToggle("timeout");
        SettingControl brightness = DeviceManager.getInstance(app).findToggle("brightness");

        // 15000 is below the current 60000 and is accepted, while 120000 is above it and is
        // refused.
        assertTrue(timeout.canSetState(15000));
        assertFalse(timeout.canSetState(120000));
        // applyState returns the replaced 60000 and writes 15000.
        assertEquals(60000, timeout.applyState(15000));
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

        assertTrue(brightness.canSetState(25));
        // 250 is above the current 200 and is refused, yet 1000 is accepted, so that value is not
        // held to the lower-only rule.
        assertFalse(brightness.canSetState(250));
        assertTrue(brightness.canSetState(1000));
        // The canSetState calls leave the brightness at 200.
        assertEquals(200, brightness.getCurrentState());
    }
}
