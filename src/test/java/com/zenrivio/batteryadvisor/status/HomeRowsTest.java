/*
 * Checks that, once the EULA is accepted, each of the home screen's memory, battery, storage and
 * data rows starts its own screen. The three permissions are granted before the home screen is
 * built. Each click is read back from Robolectric's record of started activities.
 */
package com.zenrivio.batteryadvisor.status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenrivio.batteryadvisor.activity.MainActivity;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.activity.SubPaneActivity;
import com.zenrivio.batteryadvisor.mc.MCMainActivity;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeRowsTest {
    /**
     * The application whose shadow holds both the granted permissions and the queue of started
     * activities that opened reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** On Android 6 and later the battery, storage and data rows go through their permission entries. */
    @Test
    public void theRowsOpenTheMemoryBatteryStorageAndDataScreensOnceTheirPermissionsAreGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // front() is the activity whose rows are clicked below, taken as the home screen once the
        // EULA step is done.
        Activity home = Screens.acceptEula().front();

        assertEquals(MCMainActivity.class.getName(), opened(home, R.id.rl_memory).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), opened(home, R.id.rl_battery).getComponent().getClassName());
        assertEquals(StorageCleanActivity.class.getName(), opened(home, R.id.rl_storage).getComponent().getClassName());
        Intent data = opened(home, R.id.rl_data);
        assertEquals(SubPaneActivity.class.getName(), data.getComponent().getClassName());
        // The data row's target is hosted by SubPaneActivity, so the action is checked as well to
        // pin down which pane was asked for.
        assertEquals("com.zenrivio.batteryadvisor.action.dmmain", data.getAction());
    }

    /**
     * Clicks one row and takes the next started intent off the shadow's queue, so each call sees
     * only its own row's launch. A row that starts nothing gives null and the caller's
     * getComponent throws.
     */
    private Intent opened(Activity home, int row) {
        home.findViewById(row).performClick();
        return shadowOf(app).getNextStartedActivity();
    }
}
