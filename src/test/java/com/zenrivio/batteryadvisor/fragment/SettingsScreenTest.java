package com.zenrivio.batteryadvisor.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.activity.BASettingsActivity;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.sc.storage.StorageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Test
    public void settingsFromTheHomeMenuStoreAutoCleanWhereTheStoragePartReadsIt() {
        Screens screens = Screens.acceptEula();
        Activity home = screens.front();
        RoboMenu menu = new RoboMenu(home);
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem settingsItem = menu.findMenuItem(home.getString(R.string.menu_settings));
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, settingsItem);
        Activity settings = screens.settle();
        assertTrue(settings instanceof BASettingsActivity);
        assertFalse(StorageSettings.isAutoCleanEnabled(settings));

        settings.findViewById(R.id.settings_storage_row).performClick();
        screens.settle();
        ListView list = (ListView) settings.findViewById(R.id.settings_storage).findViewById(android.R.id.list);
        assertTrue(titleOf(list).endsWith(" Off"));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        screens.settle();

        assertTrue(StorageSettings.isAutoCleanEnabled(settings));
        assertTrue(titleOf(list).endsWith(" On"));
    }

    /** An explicit start that carries no action opens the settings screen. */
    @Test
    public void anExplicitStartWithoutAnActionOpensSettings() {
        Screens screens = Screens.acceptEula();
        Activity settings = screens.start(new Intent(screens.front(), BASettingsActivity.class));
        assertTrue(settings instanceof BASettingsActivity);
    }

    /** The title the first row shows, with its on/off suffix. */
    private static String titleOf(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText().toString();
    }
}
