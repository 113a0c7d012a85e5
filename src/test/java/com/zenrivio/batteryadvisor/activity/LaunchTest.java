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
    private static final String EULA = "com.zenrivio.batteryoptimizer.action.Eula";

    @Test
    public void acceptOnTheEulaGoesOnToTheHomeAction() {
        Screens screens = new Screens();
        Activity eula = screens.start(new Intent(EULA).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        eula.findViewById(R.id.eula_accept).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.zenrivio.batteryoptimizer.action.Main", next.getAction());
        assertTrue(eula.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(eula).getBoolean("is_eula_accepted", false));
    }

    @Test
    public void declineLeavesTheApp() {
        Screens screens = new Screens();
        Activity eula = screens.start(new Intent(EULA).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        eula.findViewById(R.id.eula_decline).performClick();

        assertNull(screens.settle());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(eula).getBoolean("is_eula_accepted", false));
    }
}
