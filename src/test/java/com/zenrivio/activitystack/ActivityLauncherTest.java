package com.zenrivio.activitystack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenrivio.batteryadvisor.activity.BASettingsActivity;
import com.zenrivio.batteryadvisor.activity.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A forced start through the launcher service goes through the trampoline to the wrapped screen. */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox, so the activity stack starts with no task, as in a new process.
@Config(instrumentedPackages = "com.zenrivio.activitystack")
public class ActivityLauncherTest {

    @Test
    public void theServicesForcedStartOpensTheWrappedScreenThroughTheTrampoline() {
        Application app = RuntimeEnvironment.getApplication();
        Intent settings = new Intent("mcafee.intent.action.settings.ge").setPackage(app.getPackageName());
        Intent command = new Intent(app, ActivityLauncherService.class)
                .putExtra("als:pack_intent", settings).putExtra("als:force_activity", true);
        Robolectric.buildService(ActivityLauncherService.class, command).create().startCommand(0, 1);

        Intent trampoline = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityLauncherActivity.class.getName(), trampoline.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(trampoline, 0));
        assertTrue((trampoline.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity front = new Screens().start(trampoline);
        assertTrue(front instanceof BASettingsActivity);
    }
}
