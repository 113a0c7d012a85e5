package com.zenrivio.cleaner.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What each scanner takes and leaves, on real files under Robolectric's external storage. */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();

    static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private List<String> scan(BaseScanner scanner) {
        ScanTask task = new ScanTask.Builder(context).build();
        task.addScanner(scanner);
        task.run();
        List<String> paths = new ArrayList<String>();
        for (StorageStats.FileEntry entry : scanner.getItems()) {
            paths.add(entry.path);
        }
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void traversingScannersTakeBigFilesBrokenApksAndAdCacheFolders() throws IOException {
        File big = write(new File(root, "Movies/big.mp4"), 2048);
        write(new File(root, "Movies/small.mp4"), 100);
        assertEquals(Collections.singletonList(big.getAbsolutePath()), scan(new BigFileScanner(1024)));

        File broken = write(new File(root, "Download/broken.apk"), 10);
        write(new File(root, "Download/notes.txt"), 10);
        assertEquals(Collections.singletonList(broken.getAbsolutePath()), scan(new ApkScanner()));

        File adDir = new File(root, "games/.vungle");
        write(new File(adDir, "videos/ad.mp4"), 10);
        write(new File(root, "Music/album/song.mp3"), 10);
        assertEquals(Arrays.asList(adDir.getAbsolutePath(), adDir.getAbsolutePath() + "/videos"),
                scan(new AdJunkScanner()));
    }

    @Test
    public void directoryScannersTakeAppCachesThumbnailsAndDownloads() throws IOException {
        File cache = new File(root, "Android/data/com.example.app/cache");
        write(new File(cache, "c.tmp"), 10);
        write(new File(root, "Android/data/com.example.app/files/keep.db"), 10);
        assertEquals(Collections.singletonList(cache.getAbsolutePath()), scan(new ExternalAppCacheScanner()));

        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File thumbs = new File(dcim, ".thumbnails");
        write(new File(thumbs, "1.jpg"), 10);
        write(new File(dcim, "Camera/photo.jpg"), 10);
        assertEquals(Collections.singletonList(thumbs.getAbsolutePath()), scan(new ThumbnailJunkScanner()));

        File download = write(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "doc.pdf"), 10);
        write(new File(root, "Documents/kept.pdf"), 10);
        assertEquals(Collections.singletonList(download.getAbsolutePath()), scan(new SysDownloadScanner()));
    }

    @Test
    public void topAppJunkTakesListedFoldersOfInstalledAppsOnly() throws IOException {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).installPackage(whatsapp);
        File shared = new File(root, "WhatsApp/.Shared");
        write(new File(shared, "a.jpg"), 10);
        write(new File(root, "WhatsApp/Media/b.jpg"), 10);
        write(new File(root, "Skype/logs/l.txt"), 10);

        List<String> found = scan(new TopAppJunkScanner());
        assertEquals(Collections.singletonList("@packagecom.whatsapp@typeCache@path" + shared.getAbsolutePath()), found);
    }

    @Test
    public void exclusiveScanGivesASharedPathToTheHigherPriorityScannerOnly() throws IOException {
        File apk = write(new File(root, "Download/old.apk"), 4096);
        ApkScanner apkScanner = new ApkScanner();
        BigFileScanner bigScanner = new BigFileScanner(1024);
        ScanTask task = new ScanTask.Builder(context).setExclusive(true).build();
        task.addScanner(bigScanner);
        task.addScanner(apkScanner);
        task.run();

        assertEquals(apk.getAbsolutePath(), apkScanner.getItems().get(0).path);
        assertTrue(bigScanner.getItems().isEmpty());
    }
}
