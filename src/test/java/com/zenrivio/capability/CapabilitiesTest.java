package com.zenrivio.capability;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.framework.FrameworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The capabilities framework.xml declares answer as their classes decide. */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesTest {

    @Test
    public void theMarkersAreOnAndTheCompositesWithoutLeavesAreOff() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).waitUntilInflated();
        CapabilityManager capabilities = new CapabilityManagerProxy(app);
        // Device admin and e-mail are always-enabled markers.
        assertTrue(capabilities.getCapability("mfe:DeviceAdminCapability").isEnabled());
        assertTrue(capabilities.getCapability("mfe:EmailCapability").isEnabled());
        // The composites ask their strategy, which finds no enabled leaf.
        assertFalse(capabilities.getCapability("mfe:DeviceControlCapability").isEnabled());
        assertFalse(capabilities.getCapability("mfe:AppPreInstallationMonitorCapability").isEnabled());
        assertFalse(capabilities.getCapability("mfe:FileChangeMonitorCapability").isEnabled());
    }
}
