package com.zenrivio.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.activity.MainActivity;
import com.zenrivio.batteryadvisor.activity.PermissionGuideActivity;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The permission queue through the home page's battery row (BatteryOptimizePermission): the guide
 * screen first, then the system's settings screen for the right to modify system settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionQueueTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Screens screens;
    private Activity home;

    /** Taps the battery row and opens the guide it asks for; returns the guide's request. */
    private IntentForResult tapBatteryRow() {
        home.findViewById(R.id.rl_battery).performClick();
        IntentForResult guide = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("mcafee.intent.action.permission_guide", guide.intent.getAction());
        return guide;
    }

    /** The guide's result (Accept or Back) handed back to the home page, as the system does. */
    private void answer(IntentForResult request, Activity guide) {
        assertTrue(guide.isFinishing());
        shadowOf(home).callOnActivityResult(request.requestCode, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The right to modify system settings, an app-op that the system's settings screen switches. */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private void openHome() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        screens = Screens.acceptEula();
        home = screens.front();
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void theGuideAcceptedAndTheRightGrantedOpenTheBatteryScreen() {
        openHome();
        IntentForResult request = tapBatteryRow();
        Activity guide = screens.start(new Intent(request.intent));
        assertTrue(guide instanceof PermissionGuideActivity);
        TextView row = guide.findViewById(R.id.permissions).findViewById(R.id.lable);
        assertEquals(app.getString(R.string.permission_write_system_settings), row.getText().toString());

        guide.findViewById(R.id.permission_centerBtn).performClick();
        answer(request, guide);
        IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        // The user allows it on the system's screen and comes back.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(home).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnTheGuideOrADenialOnTheSettingsScreenOpensNothing() {
        openHome();
        IntentForResult request = tapBatteryRow();
        Activity guide = screens.start(new Intent(request.intent));
        guide.onBackPressed();
        answer(request, guide);
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        shadowOf(app).clearNextStartedActivities();

        // Accepted this time, but the right is not given on the settings screen.
        request = tapBatteryRow();
        guide = screens.start(new Intent(request.intent));
        guide.findViewById(R.id.permission_centerBtn).performClick();
        answer(request, guide);
        IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aGroupWithNoLabelOfItsOwnStillOpensTheGuide() {
        Activity guide = new Screens().start(new Intent("mcafee.intent.action.permission_guide")
                .setPackage(app.getPackageName())
                .putExtra("permissions", new String[] {"android.permission.RECORD_AUDIO"})
                .putExtra("modify_system_settings", true));

        assertTrue(guide instanceof PermissionGuideActivity);
        ViewGroup rows = guide.findViewById(R.id.permissions);
        assertEquals(2, rows.getChildCount());
        TextView settings = rows.getChildAt(1).findViewById(R.id.lable);
        assertEquals(app.getString(R.string.permission_write_system_settings), settings.getText().toString());
    }
}
