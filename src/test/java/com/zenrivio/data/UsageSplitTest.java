package com.zenrivio.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.data.sdk.DataUsageReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The foreground/background split of an app's mobile data. */
@RunWith(RobolectricTestRunner.class)
public class UsageSplitTest {

    @Test
    public void systemBucketsSplitIntoForegroundAndBackgroundByState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.video";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10077;
        shadowOf(app.getPackageManager()).installPackage(info);
        new FakeNetworkStats().add(10077, true, 1000, 200).add(10077, false, 250, 50).add(10099, false, 500, 0).install();

        AppUsageInfo usage = DataUsageReporter.getUsageForApp(app, "com.example.video", "2024-01-01", "2030-12-31");

        assertEquals(1200, usage.fgUsage);
        assertEquals(300, usage.bgUsage);
        assertEquals(1500, usage.totalUsage);
        assertEquals(0.75f, usage.totalPercent, 0.001f);
    }
}
