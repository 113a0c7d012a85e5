/*
 * Checks under Robolectric that WhiteList.create keeps only entries whose package is installed at
 * a version the entry accepts, and that findMatch then finds a kept path inside a longer storage
 * path.
 */
package com.zenrivio.storageclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {

    /**
     * Adds a package to Robolectric's shadow PackageManager, so the package manager reports it as
     * installed with this version code.
     */
    private static void install(Context context, String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void keepsListedPathsOfAppsInstalledAtAListedVersionOnly() {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.whatsapp", 300);
        install(context, "com.example.old", 5);
        // There are three entries: whatsapp is installed at 300 against "100-", old is installed
        // at 5 against "7", and absent is not installed; the asserts expect only the first to be
        // kept.
        String json = "[{\"package\":\"com.whatsapp\",\"version\":\"100-\",\"paths\":[{\"path\":\"/WhatsApp/Media\",\"desc\":\"media\"}]},"
                + "{\"package\":\"com.example.old\",\"version\":\"7\",\"paths\":[{\"path\":\"/Old\",\"desc\":\"old\"}]},"
                + "{\"package\":\"com.example.absent\",\"version\":\"1-\",\"paths\":[{\"path\":\"/Absent\",\"desc\":\"absent\"}]}]";

        WhiteList list = WhiteList.create(context, json);

        // A size of 1 means both the version mismatch and the uninstalled package were dropped.
        assertEquals(1, list.size());
        // The test expects index 0 of the match to hold the package and index 3 the path's desc.
        Object[] match = list.findMatch("/sdcard/WhatsApp/Media/IMG-1.jpg");
        assertEquals("com.whatsapp", match[0]);
        assertEquals("media", match[3]);
        // These are null because the dropped entries' paths must no longer match.
        assertNull(list.findMatch("/sdcard/Old/file"));
        assertNull(list.findMatch("/sdcard/Absent/file"));
    }
}
