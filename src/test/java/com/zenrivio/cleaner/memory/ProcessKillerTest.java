package com.zenrivio.cleaner.memory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.batteryadvisor.mc.MemoryCacheManager;
import com.zenrivio.batteryoptimizer.whitelist.WhiteListDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Its own sandbox (instrumentedPackages): the memory singletons, which the home page shown after the
// EULA creates, and the framework's components get this test's app, whose system lists the apps below.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class, instrumentedPackages = "com.zenrivio.cleaner.memory")
public class ProcessKillerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();

    /** An installed app with a started service in its own process, as the system lists it. */
    private void running(String pkg, int uid, int pid, int serviceFlags, int appFlags) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.processName = pkg;
        ai.uid = uid;
        ai.enabled = true;
        ai.flags = ApplicationInfo.FLAG_HAS_CODE | appFlags;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ActivityManager.RunningServiceInfo s = new ActivityManager.RunningServiceInfo();
        s.service = new ComponentName(pkg, pkg + ".Work");
        s.pid = pid;
        s.uid = uid;
        s.started = true;
        s.flags = serviceFlags;
        services.add(s);
    }

    @Test
    public void killableAppsLeaveOutImportantSystemOwnLauncherAndWhitelistedApps() {
        Screens.acceptEula();
        running("com.example.game", 10100, 501, 0, 0);
        running("com.example.notes", 10107, 507, 0, 0);
        running("com.example.music", 10101, 502, ActivityManager.RunningServiceInfo.FLAG_FOREGROUND, 0);
        running("com.example.phone", 1001, 503, 0, 0);
        running("com.example.preloaded", 10102, 504, 0, ApplicationInfo.FLAG_SYSTEM);
        running("com.example.home", 10103, 505, 0, 0);
        running(app.getPackageName(), 10104, 506, 0, 0);
        ComponentName launcher = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
        new WhiteListDao(app).addPackage("com.example.notes");

        List<ProcessKiller.KillableProcess> killable = ProcessKiller.getInstance(app).getKillableProcesses(10);
        List<ProcessKiller.KillableProcess> boostable = MemoryCacheManager.getInstance(app).getKillableApps();

        assertEquals("[com.example.game, com.example.notes]", packages(killable));
        assertEquals("[com.example.game]", packages(boostable));
    }

    private static String packages(List<ProcessKiller.KillableProcess> list) {
        List<String> names = new ArrayList<>();
        for (ProcessKiller.KillableProcess p : list) {
            names.add(p.processes.get(0).pkgList[0]);
        }
        Collections.sort(names);
        return names.toString();
    }
}
