/*
 * Scans external storage for junk through the StorageCleanManager that SCManager provides, then
 * cleans one chosen category. The test waits for the scan session's task to reach stage 6, copies
 * the ext.appcache scanner's items into a selection map and checks that the ext.apk scanner found
 * the installer. It then passes the selection to startClean with a listener whose onStop releases
 * a latch. The app cache must be gone, the installer must remain, and onStop must report the cache
 * among the cleaned items.
 */
package com.zenrivio.storageclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.zenrivio.cleaner.storage.BaseScanner;
import com.zenrivio.cleaner.storage.CleanTask;
import com.zenrivio.cleaner.storage.StorageStats;
import com.zenrivio.cleaner.storage.StorageStats.FileEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 1 below the screen: the storage manager scans the junk categories and cleans the chosen ones. */
@RunWith(RobolectricTestRunner.class)
public class StorageJunkCleanTest {

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
    }

    /**
     * Creates the parent folders, then writes 4096 zero bytes, so each fixture has a nonzero size
     * for the scanners to count.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        return file;
    }

    @Test
    public void scansJunkCategoriesAndCleansTheSelectedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The cache folder, not the file inside it, is what the test later expects the scanner
        // item and the clean to refer to.
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.game/cache");
        write(new File(cache, "tiles.bin"));
        File apk = write(new File(Environment.getExternalStorageDirectory(), "Download/setup.apk"));

        StorageCleanManager storage = SCManager.getInstance(context).getStorage();
        StorageCleanManager.ScanSession session = storage.getScanSession();
        // Sleeps in 10 ms steps, about 20 s at most, until the scan task reaches stage 6.
        for (int i = 0; i < 2000 && session.scanTask.getStage() < 6; i++) {
            Thread.sleep(10);
        }
        Map<String, List<FileEntry>> selected = new HashMap<String, List<FileEntry>>();
        // Only the ext.appcache items are selected. The ext.apk scanner is only checked for having
        // found the installer as its first item.
        for (BaseScanner scanner : session.scanners) {
            if (scanner.getName().equals("ext.appcache")) {
                selected.put(scanner.getName(), scanner.getItems());
            }
            if (scanner.getName().equals("ext.apk")) {
                assertEquals(apk.getAbsolutePath(), scanner.getItems().get(0).path);
            }
        }
        assertEquals(cache.getAbsolutePath(), selected.get("ext.appcache").get(0).path);

        // The clean ends on another thread, so the latch is what lets the test wait for onStop.
        final CountDownLatch stopped = new CountDownLatch(1);
        final Map<String, List<FileEntry>> cleaned = new HashMap<String, List<FileEntry>>();
        storage.startClean(selected, new StorageCleanManager.CleanListener() {
            public void onStart(CleanTask task) {}
            public void onProgress(CleanTask task, StorageStats.ScanState state) {}
            public void onStop(CleanTask task, Map<String, List<FileEntry>> files) {
                cleaned.putAll(files);
                stopped.countDown();
            }
        });
        // If onStop is not called within 20 s, the test fails here rather than going on to check
        // files that may still be in use.
        assertTrue(stopped.await(20, TimeUnit.SECONDS));

        assertFalse(cache.exists());
        assertTrue(apk.exists());
        // onStop gets a map of the cleaned items by category, and the cache folder is its first
        // ext.appcache entry.
        assertEquals(cache.getAbsolutePath(), cleaned.get("ext.appcache").get(0).path);
    }
}
