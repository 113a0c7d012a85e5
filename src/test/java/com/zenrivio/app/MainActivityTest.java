/*
 * Checks that, once the EULA is accepted, an intent with the app's main action, limited to this
 * package, starts MainActivity, which shows the app name as its page title and has a mainTask
 * view.
 */
package com.zenrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainActionOpensTheMainScreenAfterTheEula() {
        Screens screens = Screens.acceptEula();

        // setPackage keeps the resolution of the action to this app's own activities.
        Activity main = screens.start(new Intent("mcafee.intent.action.main")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));

        assertTrue(main instanceof MainActivity);
        assertEquals(main.getString(R.string.app_name),
                ((TextView) main.findViewById(R.id.pageTitle)).getText().toString());
        assertTrue(main.findViewById(R.id.mainTask) != null);
    }
}
