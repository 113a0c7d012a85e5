package com.zenrivio.fbreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.SharedPreferences;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** framework.xml's fb component starts its services once the EULA enables the "fb" feature. */
// Its own sandbox, so the framework and its singletons are this start's; the stand-in's runner,
// as the battery part's licence listener posts the instrumentation XML before this one is told.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = {"com.zenrivio.fbreport"})
public class FbServicesTest {

    @Test
    public void acceptingTheEulaStartsTheFbServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences registration = app.getSharedPreferences("firebase", 0);
        assertFalse(registration.contains("userRegister"));
        // The framework's thread has initialized the components (the component listens to the licence).
        FrameworkManager.getInstance(app).waitUntilInitialized();

        Screens.acceptEula();
        // The licence tells its listeners on a background thread.
        for (int i = 0; i < 500 && McAfeeFBAnalytics.instance == null; i++) {
            Thread.sleep(10);
        }

        assertNotNull(McAfeeFBAnalytics.instance);
        assertNotNull(ReflectionHelpers.getStaticField(RemoteConfigManager.class, "instance"));
        // Silent registration heard the (signed-out) sign-in state and stored it.
        assertFalse(registration.getBoolean("userRegister", true));
        assertEquals("", registration.getString("user_id", null));
    }
}
