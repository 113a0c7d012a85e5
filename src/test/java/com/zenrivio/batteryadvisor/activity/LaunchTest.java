package com.zenrivio.batteryadvisor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zenrivio.batteryoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final String MAIN = "com.zenrivio.batteryoptimizer.action.Main";

    @Test
    public void launchShowsTheEulaAndItsAcceptGoesOnToTheHomeAction() {
        Screens screens = new Screens();
        assertTrue(screens.resolve(Screens.launcher()).endsWith(".SplashActivity"));
        Activity eula = screens.start(Screens.launcher());
        assertTrue(eula instanceof EulaActivity);

        eula.findViewById(R.id.eula_accept).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MAIN, next.getAction());
        assertEquals(screens.resolve(new Intent(MAIN).setPackage(eula.getPackageName())), screens.resolve(next));
        assertTrue(eula.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(eula).getBoolean("is_eula_accepted", false));

        // Once accepted, the next launch goes from the splash straight to the home action.
        screens.settle();
        Screens again = new Screens();
        again.start(Screens.launcher());
        assertEquals(MAIN, again.lastStarted.getAction());
    }

    @Test
    public void declineOnTheEulaLeavesTheApp() {
        Screens screens = new Screens();
        Activity eula = screens.start(Screens.launcher());
        eula.findViewById(R.id.eula_decline).performClick();

        assertNull(screens.settle());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(eula).getBoolean("is_eula_accepted", false));
    }
}
