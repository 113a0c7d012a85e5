package com.zenrivio.cleaner.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.zenrivio.sc.fileinfo.AppFileInfoService;
import com.zenrivio.storageclean.FreshProcess;
import com.zenrivio.storageclean.SCManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An installed user app shows with its last use once the system reports the install, and goes on uninstall. */
@RunWith(RobolectricTestRunner.class)
public class AppUsageTest {

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
    }

    private static AppFileInfoService.AppEntry entry(AppFileInfoService apps, String pkg, boolean wanted) throws Exception {
        AppFileInfoService.AppEntry found = null;
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            found = null;
            for (AppFileInfoService.AppEntry entry : apps.getAppInfos()) {
                if (entry.usage != null && pkg.equals(entry.usage.pkg)) {
                    found = entry;
                }
            }
            if ((found != null && found.usage.lastLaunchTime > 0) == wanted) {
                break;
            }
            Thread.sleep(10);
        }
        return found;
    }

    @Test
    public void anInstalledAppIsListedWithItsLastUseAndGoesOnUninstall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = "com.example.fresh";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = "/data/app/fresh.apk";
        shadowOf(context.getPackageManager()).installPackage(info);
        AppFileInfoService apps = (AppFileInfoService) SCManager.getInstance(context).getStorage()
                .getFileInfo().obtainService(context, "app");
        for (int i = 0; i < 400 && apps.getStatus() != AppFileInfoService.Status.Initilized; i++) {
            shadowOf(Looper.getMainLooper()).idle(); // the list's first load ends before the system reports the install
            Thread.sleep(10);
        }
        long before = System.currentTimeMillis();

        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        AppFileInfoService.AppEntry listed = entry(apps, pkg, true);
        assertNotNull(listed);
        assertTrue(listed.usage.lastLaunchTime >= before);

        shadowOf(context.getPackageManager()).removePackage(pkg);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        assertNull(entry(apps, pkg, false));
    }
}
