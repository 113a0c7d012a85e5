package com.zenrivio.batteryadvisor.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.MenuItem;
import android.view.Window;

import org.robolectric.fakes.RoboMenu;

/** Opens the home page's options menu and chooses the item with the given title, as a user does. */
public final class HomeMenu {
    private HomeMenu() {
    }

    public static void choose(Activity home, int title) {
        RoboMenu menu = new RoboMenu(home);
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findMenuItem(home.getString(title));
        assertNotNull("the menu holds " + home.getString(title), item);
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }
}
