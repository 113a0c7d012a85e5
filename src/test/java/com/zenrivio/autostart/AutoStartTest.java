package com.zenrivio.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryoptimizer.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** An installed app that starts itself at boot. */
    private void installBootApp(String packageName) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        pkg.applicationInfo.nonLocalizedLabel = "Chatty";
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ResolveInfo receiver = new ResolveInfo();
        receiver.activityInfo = new ActivityInfo();
        receiver.activityInfo.name = packageName + ".BootReceiver";
        receiver.activityInfo.packageName = packageName;
        receiver.activityInfo.applicationInfo = pkg.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED), receiver);
    }

    // Its own sandbox (instrumentedPackages), so the manager and the background handler that runs
    // the delayed stop start anew with this test, as in a new process.
    @Test
    @Config(instrumentedPackages = "com.zenrivio.autostart.ui")
    public void anAppUntickedInSettingsIsStoppedTenSecondsAfterBoot() throws Exception {
        installBootApp("com.example.chatty");
        // The boot receiver's feature ("as") needs this right, which the system gives a system app.
        shadowOf(app).grantPermissions("android.permission.CHANGE_COMPONENT_ENABLED_STATE");
        Screens screens = Screens.acceptEula();
        Activity settings = screens.start(new Intent("mcafee.intent.action.settings.ge").setPackage(app.getPackageName()));
        settings.findViewById(R.id.settings_autostart_row).performClick();
        screens.settle();

        ListView list = (ListView) settings.findViewById(R.id.settings_autostart).findViewById(R.id.list);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Chatty".equals(((AutoStartInfo) list.getAdapter().getItem(i)).label)) {
                row = i;
            }
        }
        View item = list.getAdapter().getView(row, null, list);
        assertTrue(((CheckBox) item.findViewById(R.id.check)).isChecked());
        item.performClick();
        assertFalse(((CheckBox) item.findViewById(R.id.check)).isChecked());
        assertFalse(app.getSharedPreferences("user-autostart", Context.MODE_PRIVATE).getBoolean("com.example.chatty", true));
        // Unticking stops the app at once; without the force-stop right that is the app's settings page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent stop = null;
        for (int i = 0; i < 50 && stop == null; i++) {
            Thread.sleep(20);
            stop = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, stop.getAction());
        assertEquals("package:com.example.chatty", stop.getDataString());
    }
}
