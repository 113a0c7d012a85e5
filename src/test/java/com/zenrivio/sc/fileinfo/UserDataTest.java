/*
 * Tests the user-data file service without the screen. Files are placed on emulated external
 * storage, and the service obtained from SCManager is polled until the big file and the download
 * show up under their categories. Only the big-file category is then passed to startClean. The
 * test polls until that file is gone and checks that the download is still there. The main looper
 * is advanced during each poll so that posted work can run.
 */
package com.zenrivio.sc.fileinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.storageclean.FreshProcess;
import com.zenrivio.storageclean.SCManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 3 below the screen: the user-data service lists big files and downloads and deletes the selected ones. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
    }

    /**
     * setLength gives the file its size without writing bytes. At 12L << 20 this is 12 MiB, which
     * the test expects to be listed under ext.bigfile.
     */
    private static File file(File dir, String name, long length) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    /**
     * Returns true if the category holds an entry whose path equals the file's absolute path. A
     * category that does not exist counts as not listed.
     */
    private static boolean listed(AllFilesInfoService service, String category, File file) {
        FileInfoTypes.CategoryInfo info = service.getCategory(category);
        if (info != null) {
            for (FileEntry entry : info.files) {
                if (entry.path.equals(file.getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listsBigFilesAndDownloadsAndDeletesTheSelectedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File big = file(new File(Environment.getExternalStorageDirectory(), "Movies"), "holiday.mp4", 12L << 20);
        File download = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "manual.pdf", 2048);

        AllFilesInfoService service = (AllFilesInfoService) SCManager.getInstance(context).getStorage()
                .getFileInfo().obtainService(context, "jfs");
        // Polls up to 100 times. Each round advances the main looper by 500 ms and sleeps 20 ms,
        // and the loop stops once both files are listed.
        for (int i = 0; i < 100 && !(listed(service, "ext.bigfile", big) && listed(service, "ext.sysdownload", download)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(listed(service, "ext.bigfile", big));
        assertTrue(listed(service, "ext.sysdownload", download));

        // Only the big-file category is put in the selection map, so the download must survive the
        // clean.
        Map<String, List<FileEntry>> selected = new HashMap<String, List<FileEntry>>();
        selected.put("ext.bigfile", service.getCategory("ext.bigfile").files);
        service.startClean(selected);
        // Polls until the big file is gone, up to 100 rounds of 200 ms looper time plus 20 ms of
        // sleep.
        for (int i = 0; i < 100 && big.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        assertFalse(big.exists());
        assertTrue(download.exists());
    }
}
