/*
 * Drives the app's launch through Screens, which resolves the launcher intent through the manifest
 * and keeps starting each screen the app starts until it rests. The first test goes from the
 * splash to the EULA, accepts it, and lands on the home page. It then checks the stored acceptance
 * flag, the Main action and the four ring titles. A second launch in the same test then skips the
 * EULA. The second test declines and expects no screen left in front and the flag still false.
 */
package com.zenrivio.batteryadvisor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The action of the intent that opens the home page; both the first launch after accepting and
     * a later launch must end on it.
     */
    private static final String MAIN = "com.zenrivio.batteryoptimizer.action.Main";

    @Test
    public void launchShowsTheEulaAndItsAcceptOpensTheHomePageWithItsRings() {
        Screens screens = new Screens();
        assertTrue(screens.resolve(Screens.launcher()).endsWith(".SplashActivity"));
        Activity eula = screens.start(Screens.launcher());
        assertTrue(eula instanceof EulaActivity);

        eula.findViewById(R.id.eula_accept).performClick();
        // The click only queues the home intent, so settle is needed to pick it up and open the
        // home page before the checks below.
        Activity home = screens.settle();
        assertTrue(eula.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(eula).getBoolean("is_eula_accepted", false));
        assertEquals(MAIN, screens.lastStarted.getAction());
        assertTrue(home instanceof PSMainActivity);
        // The four rings show what memory, battery, storage and data report.
        for (int ring : new int[] {R.id.rpb_main_memory, R.id.rpb_main_battery, R.id.rpb_main_storage, R.id.rpb_main_data}) {
            assertTrue(home.findViewById(ring).isShown());
        }
        // The titles are checked by suffix only, since the figures in front of the suffix come
        // from the device state the test runs with.
        assertTrue(text(home, R.id.tv_memory_title).endsWith("% free"));
        assertTrue(text(home, R.id.tv_battery_title).endsWith(" left"));
        assertTrue(text(home, R.id.tv_storage_title).endsWith("% free"));
        assertEquals(home.getString(R.string.dm_btn_set_limit), text(home, R.id.tv_data_title));

        // Once accepted, the next launch goes from the splash straight to the home page.
        Screens again = new Screens();
        // Shared preferences persist within the test, so this launch sees the accepted flag and
        // goes from the splash straight to home.
        assertTrue(again.start(Screens.launcher()) instanceof PSMainActivity);
        assertEquals(MAIN, again.lastStarted.getAction());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void declineOnTheEulaLeavesTheApp() {
        Screens screens = new Screens();
        Activity eula = screens.start(Screens.launcher());
        eula.findViewById(R.id.eula_decline).performClick();

        // Null means every screen has finished after the decline, so the app has left.
        assertNull(screens.settle());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(eula).getBoolean("is_eula_accepted", false));
    }
}
