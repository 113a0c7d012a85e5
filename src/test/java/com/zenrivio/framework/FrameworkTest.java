package com.zenrivio.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrivio.capability.CapabilityManagerProxy;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.utils.VoidCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The framework comes up at start-up: framework.xml inflated, every delegate registered. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    private static final String[] KEYS = { "mfe.attributes", "mfe.storage", "mfe.sustention",
            "mfe.sequential-receiver", "mfe.schedule", "mfe.network", "mfe.activity_stack",
            "mfe:CapabilityManager", "mfe.messaging", "mfe.reporting", "mfe.dynamic-branding",
            "mfe.command", "mfe.mls", "mfe.activity_plugin", "mfe.component" };

    @Test
    public void everyDelegateIsFoundAfterStart() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager framework = FrameworkManager.getInstance(app);
        for (String key : KEYS) {
            assertNotNull(key, framework.findDelegate(key));
            assertEquals(key, framework.findDelegate(key).getKey());
        }
        // framework.xml's storage-agent alias handed its classes to the storage delegate.
        assertNotNull(new StorageManagerDelegate(app).getStorage("global.misc"));
        assertNotNull(new StorageManagerDelegate(app).getStorage("sc.cfg"));
        // Nested elements: the capability got its strategy, and the elements after it came too.
        assertNotNull(new CapabilityManagerProxy(app).getCapability("mfe:DeviceControlCapability"));
    }

    @Test
    public void initializedIsTheLastState() {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager framework = FrameworkManager.getInstance(app);
        final boolean[] told = { false };
        framework.registerInitObserver(new VoidCallback() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        // Past inflation and initialization, neither wait blocks; an observer is told at once.
        framework.waitUntilInflated();
        framework.waitUntilInitialized();
        assertTrue(framework.isInitialized());
        assertTrue(told[0]);
        // findDelegate translates aliases only while the framework starts.
        assertEquals(null, framework.findDelegate("storage-agent"));
    }
}
