package com.zenrivio.cleaner.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenrivio.batteryadvisor.activity.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CleanTaskTest {

    private static StorageStats.FileEntry entry(File file, long size) {
        StorageStats.FileEntry entry = new StorageStats.FileEntry();
        entry.path = file.getPath();
        entry.size = size;
        return entry;
    }

    @Test
    public void anEntryThatCannotBeDeletedIsReportedWithWhatIsLeftAndTheCleanGoesOn() throws Exception {
        Screens.acceptEula();
        File root = Environment.getExternalStorageDirectory();
        File kept = new File(root, "kept");
        ScannerRulesTest.write(new File(kept, "a.bin"), 8192);
        File gone = ScannerRulesTest.write(new File(root, "Download/gone.bin"), 100);
        // rm refuses to remove a path that ends in ".", so this entry cannot be deleted, even as root.
        File undeletable = new File(kept, ".");

        Map<String, List<StorageStats.FileEntry>> items = new HashMap<String, List<StorageStats.FileEntry>>();
        items.put("ext.bigfile", Arrays.asList(entry(undeletable, 8192), entry(gone, 100)));
        final List<StorageStats.ScanState> progress = new ArrayList<StorageStats.ScanState>();
        CleanTask task = new CleanTask();
        task.setPendingItems(items);
        task.addListener(new CleanTask.CleanTaskListener() {
            public void onStart() {}
            public void onProgress(StorageStats.ScanState stats) { progress.add(stats); }
            public void onStop() {}
            public void onPrepare() {}
        });
        task.run();

        assertTrue(new File(kept, "a.bin").exists());
        assertFalse(gone.exists());
        assertEquals(2, progress.size());
        assertTrue(progress.get(0).lastFile.size > 0);
        assertEquals(0, progress.get(1).lastFile.size);
        assertEquals(8192 + 100, progress.get(1).deletedSize);
    }
}
