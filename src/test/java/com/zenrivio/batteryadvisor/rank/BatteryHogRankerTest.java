package com.zenrivio.batteryadvisor.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.elmetor.accessibility.SettingsPages;
import com.zenrivio.process.RunningAppProcesses;
import com.zenrivio.utils.BatteryStatusManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Without the cloud's figures the running apps rank by their share of CPU time (/proc/PID/stat). */
@RunWith(RobolectricTestRunner.class)
public class BatteryHogRankerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();

    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(RunningAppProcesses.class, "instance", null);
        ReflectionHelpers.setStaticField(BatteryStatusManager.class, "instance", null);
    }

    private void running(String pkg, long pid) {
        SettingsPages.install(pkg, pkg, "1.0");
        ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
        s.service = new ComponentName(pkg, pkg + ".Work");
        s.pid = (int) pid;
        s.started = true;
        services.add(s);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    @Test
    public void theAppsRankByTheirShareOfCpuTime() throws Exception {
        // Two processes of this machine: one just started and asleep, and this test's own.
        Process asleep = new ProcessBuilder("sleep", "30").start();
        try {
            running("com.example.idle", asleep.pid());
            running("com.example.busy", ProcessHandle.current().pid());
            List<AppPowerUsage> ranked = new BatteryHogRanker().getDrainInfos(app);
            List<String> names = new ArrayList<>();
            for (AppPowerUsage usage : ranked) {
                names.add(usage.getPackageName());
            }
            assertEquals(Arrays.asList("com.example.busy", "com.example.idle"), names);
            assertTrue(ranked.get(0).getCpuPercent() > 90);
        } finally {
            asleep.destroy();
        }
    }
}
