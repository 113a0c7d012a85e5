package com.zenrivio.batteryadvisor.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.zenrivio.batteryadvisor.activity.BASettingsActivity;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.sc.storage.StorageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Test
    public void theStorageRowUnfoldsItsSettingsAndAutoCleanIsStoredWhereTheStoragePartReadsIt() {
        Screens screens = Screens.acceptEula();
        // The intent the settings menu sends.
        Activity settings = screens.start(new Intent("mcafee.intent.action.settings.ge")
                .setPackage("com.zenrivio.batteryoptimizer"));
        assertTrue(settings instanceof BASettingsActivity);
        assertFalse(StorageSettings.isAutoCleanEnabled(settings));

        settings.findViewById(R.id.settings_storage_row).performClick();
        screens.settle();
        ListView list = (ListView) settings.findViewById(R.id.settings_storage).findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        screens.settle();

        assertTrue(StorageSettings.isAutoCleanEnabled(settings));
    }
}
