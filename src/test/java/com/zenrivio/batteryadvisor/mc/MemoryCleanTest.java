package com.zenrivio.batteryadvisor.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.whitelist.WhiteListDao;
import com.zenrivio.batteryoptimizer.whitelist.WhiteListDbHelper;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessMemoryShadow;
import com.zenrivio.process.RunningAppProcesses;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryCleanTest.KillShadow.class)
public class MemoryCleanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();

    /** The system's ActivityManager, which also notes each package the app kills. */
    @Implements(ActivityManager.class)
    public static class KillShadow extends ProcessMemoryShadow {
        static final List<String> killed = new ArrayList<>();

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            killed.add(packageName);
        }
    }

    @Before
    public void freshSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{ProcessKiller.class, RunningAppProcesses.class,
                MemoryCacheManager.class, WhiteListDbHelper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Work left running by an earlier test may ask for them again with its own app: they are
        // made at once for this test's app.
        ProcessKiller.getInstance(app);
        RunningAppProcesses.getInstance(app);
        MemoryCacheManager.getInstance(app);
        KillShadow.killed.clear();
    }

    /** An installed app with a started service in its own process, as the system lists it. */
    private void running(String pkg, int uid, int pid) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.processName = pkg;
        ai.uid = uid;
        ai.enabled = true;
        ai.flags = ApplicationInfo.FLAG_HAS_CODE;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
        s.service = new ComponentName(pkg, pkg + ".Work");
        s.pid = pid;
        s.uid = uid;
        s.started = true;
        services.add(s);
    }

    /** Lets the screen's animations and its background work run until the condition holds. */
    private static boolean waitFor(Screens screens, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    /** The running apps as services, in 2048 MB of memory of which 256 MB are free. */
    private void memoryOf2048MbWith256Free() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(services);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L << 20;
        memory.availMem = 256L << 20;
        shadowOf(am).setMemoryInfo(memory);
    }

    @Test
    public void cleanKillsTheTickedAppsAndOpensTheMemoryReport() {
        running("com.example.game", 10100, 501);
        running("com.example.notes", 10101, 502);
        memoryOf2048MbWith256Free();
        // The whitelisted app is listed but not ticked.
        new WhiteListDao(app).addPackage("com.example.notes");

        // The user opens the memory screen from the home page's memory row.
        Screens screens = Screens.acceptEula();
        screens.front().findViewById(R.id.rl_memory).performClick();
        final Activity mc = screens.settle();
        assertTrue(mc instanceof MCMainActivity);
        final View clean = mc.findViewById(R.id.btn_mem_clean);
        assertTrue(waitFor(screens, () -> clean.isShown() && clean.isEnabled()));

        clean.performClick();
        assertTrue(waitFor(screens, () -> shadowOf(app).peekNextStartedActivity() != null));

        assertEquals("[com.example.game]", KillShadow.killed.toString());
        assertTrue(ActionRecorder.getLong(app, "last_get_memory_time") > 0);
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(2, report.getIntExtra("report_type", 0));
        assertEquals(50, report.getLongExtra("extra_report_type_memory_value", -1));
        assertFalse(report.getBooleanExtra("extra_report_type_empty", true));
        assertTrue(mc.isFinishing());
    }

    @Test
    public void theStopQuestionForAWhiteListedAppClosesWhenTheScreenIsRestored() {
        // Installed as a system app, ticking a white-listed app asks first.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        running("com.example.notes", 10101, 502);
        memoryOf2048MbWith256Free();
        new WhiteListDao(app).addPackage("com.example.notes");

        Screens screens = Screens.acceptEula();
        screens.front().findViewById(R.id.rl_memory).performClick();
        final FragmentActivity mc = (FragmentActivity) screens.settle();
        final ListView list = mc.findViewById(R.id.lv_mc);
        assertTrue(waitFor(screens, () -> list.getChildCount() == 1));
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mc.getSupportFragmentManager().findFragmentByTag("white_list_forceStop_confirmation_dlg"));

        // The system ends the process behind the open question and later restores the screen.
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(mc, saved);
        FragmentActivity restored = Robolectric.buildActivity(MCMainActivity.class, mc.getIntent()).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("white_list_forceStop_confirmation_dlg"));
    }

    @Test
    public void cleaningTakesTheFreedShareOffTheCachedPercentOnce() {
        running("com.example.game", 10100, 501);
        memoryOf2048MbWith256Free();

        Screens screens = Screens.acceptEula();
        screens.front().findViewById(R.id.rl_memory).performClick();
        final Activity mc = screens.settle();
        final View clean = mc.findViewById(R.id.btn_mem_clean);
        assertTrue(waitFor(screens, () -> clean.isShown() && clean.isEnabled()));

        clean.performClick();
        assertTrue(waitFor(screens, () -> shadowOf(app).peekNextStartedActivity() != null));

        int cached = ActionRecorder.getInt(app, "memory_cache");
        // The finished memory screen is closed, so it no longer listens for the next clean.
        screens.front();
        // 1792 of 2048 MB used is 88%; the 50 MB freed, 2% of 2048 MB, are taken off it once.
        assertEquals(86, cached);
    }
}
