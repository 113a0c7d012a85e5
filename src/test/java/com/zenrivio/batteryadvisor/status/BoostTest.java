package com.zenrivio.batteryadvisor.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;
import com.zenrivio.batteryadvisor.mc.MemoryStatusManager;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessMemoryShadow;
import com.zenrivio.process.RunningAppProcesses;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class BoostTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric gives every test a new Application but keeps static fields: the status and memory
     * singletons, which hold the context they were made with and the home pages they tell, are
     * dropped, as a new process would start without them.
     */
    @Before
    public void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {DeviceStatusManager.class, StorageChangeNotifier.class,
                MemoryStatusManager.class, MemoryCacheManager.class, ProcessKiller.class, RunningAppProcesses.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void boostOnTheHomePageFreesTheBackgroundAppsMemoryAndOpensTheQuickBoostReport() {
        // A game runs in the background holding 50 MB; storage access was granted before.
        ApplicationInfo game = new ApplicationInfo();
        game.packageName = "com.example.game";
        game.processName = game.packageName;
        game.uid = 10100;
        game.enabled = true;
        game.flags = ApplicationInfo.FLAG_HAS_CODE;
        PackageInfo info = new PackageInfo();
        info.packageName = game.packageName;
        info.applicationInfo = game;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(game.packageName, game.packageName + ".Work");
        service.pid = 501;
        service.uid = game.uid;
        service.started = true;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(service));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Screens screens = Screens.acceptEula();
        Activity home = screens.front();
        assertTrue(home instanceof PSMainActivity);
        home.findViewById(R.id.rpb_main_boost).performClick();

        Activity report = screens.settle();
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        assertTrue(report instanceof ReportsActivity);
        Intent shown = report.getIntent();
        assertEquals(1, shown.getIntExtra("report_type", 0));
        assertEquals(50L << 20, shown.getLongExtra("extra_report_type_memory_value", -1));
        assertEquals("50 MB", ((TextView) report.findViewById(R.id.tv_complete_text_memory)).getText().toString());
        assertFalse(shown.getBooleanExtra("extra_report_type_empty", true));
    }
}
