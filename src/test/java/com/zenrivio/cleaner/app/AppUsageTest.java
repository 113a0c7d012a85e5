package com.zenrivio.cleaner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zenrivio.storageclean.SCManager;

import com.zenrivio.storageclean.FreshProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Job 2's data: installs and removals the system broadcasts reach the app-usage records. */
@RunWith(RobolectricTestRunner.class)
public class AppUsageTest {

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
    }

    private static List<AppUsageInfo2> usageAfter(Context context, String action, String pkg) throws Exception {
        AppManager apps = SCManager.getInstance(context).getAppCleaner();
        context.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
        List<AppUsageInfo2> usage = apps.getAppUsage(Collections.singletonList(pkg));
        for (int i = 0; i < 2000 && (usage.isEmpty() == Intent.ACTION_PACKAGE_ADDED.equals(action)); i++) {
            Thread.sleep(10);
            usage = apps.getAppUsage(Collections.singletonList(pkg));
        }
        return usage;
    }

    @Test
    public void anInstallRecordsTheAppAndAnUninstallDropsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();

        List<AppUsageInfo2> added = usageAfter(context, Intent.ACTION_PACKAGE_ADDED, "com.example.fresh");
        assertEquals("com.example.fresh", added.get(0).pkg);
        assertTrue(added.get(0).lastLaunchTime >= before);

        assertTrue(usageAfter(context, Intent.ACTION_PACKAGE_REMOVED, "com.example.fresh").isEmpty());
    }
}
