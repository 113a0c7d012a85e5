package com.zenrivio.batteryadvisor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.zenrivio.batteryadvisor.activity.HomeMenu;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quick tour over the home page. */
@RunWith(RobolectricTestRunner.class)
public class QuickTourTest {
    @Test
    public void theTourShowsOverTheHomePageAndCloseRemovesIt() {
        Activity home = Screens.acceptEula().front();

        HomeMenu.choose(home, R.string.menu_quick_tour);
        shadowOf(Looper.getMainLooper()).idle();
        View close = home.findViewById(R.id.iv_wizard_close);
        assertTrue("the tour shows", close != null && close.isShown());
        // The item brings the home page (single top) to the front under the tour.
        assertEquals(PSMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("close removes it", home.findViewById(R.id.iv_wizard_close));
    }
}
