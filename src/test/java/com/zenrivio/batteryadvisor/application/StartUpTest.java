package com.zenrivio.batteryadvisor.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.zenrivio.admediation.AdManager;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.framework.FrameworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The process starts: the manifest's Application runs its start-up to the end. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void theApplicationStartsEveryPart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BatteryAdvisorApplication);

        // The delegates initialize on the framework's own thread.
        FrameworkManager.getInstance(app).waitUntilInitialized();
        assertTrue(FrameworkManager.getInstance(app).isInitialized());
        assertTrue(ActionRecorder.getBoolean(app, "is_new_ga"));
        assertNotNull(AnalyticsContext.getContext().getTelemetrySinkManager());
        assertEquals(3, AnalyticsContext.getContext().getTelemetrySinkManager().getSinks().size());
        assertNotNull(ConfigurationHolder.getRepository().getDefaultConfig());

        // The configuration becomes ready on its own thread, whose callback starts the ads.
        for (int i = 0; i < 1000 && !(AdManager.isInitialized() && AdManager.isEulaAccepted()); i++) {
            Thread.sleep(10);
        }
        assertTrue(AdManager.isInitialized());
        assertTrue(AdManager.isEulaAccepted());
    }
}
