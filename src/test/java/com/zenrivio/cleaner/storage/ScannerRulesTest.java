package com.zenrivio.cleaner.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.residualfiles.ResidualFileManager;
import com.zenrivio.residualfiles.storage.PackageRecord;
import com.zenrivio.residualfiles.storage.PackageTable;
import com.zenrivio.residualfiles.storage.ResidualFileInfo;
import com.zenrivio.residualfiles.storage.ResidualFileTable;
import com.zenrivio.residualfiles.util.Crypto;

import com.zenrivio.storageclean.FreshProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** What each scanner takes and leaves, on real files under Robolectric's external storage. */
@RunWith(RobolectricTestRunner.class)
public class ScannerRulesTest {

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.start();
        Screens.acceptEula();
    }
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
        assertEquals(Collections.singletonList(adDir.getAbsolutePath()), scan(new AdJunkScanner()));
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

    /** Records a package with one leftover folder in the residual tables, its path encrypted as they hold it. */
    public static void recordLeftover(Context context, String pkg, int installed, String folder) throws Exception {
        PackageTable packages = new PackageTable(context);
        PackageRecord info = new PackageRecord();
        info.setPackageName(pkg);
        info.setAppName(pkg);
        info.setInstalled(installed);
        packages.insertPackage(info);
        ResidualFileManager.getInstance(context).getResidualFiles(pkg, 0, true); // sets the tables' key parts
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(Crypto.hashWithKeys(pkg).getBytes()), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] body = cipher.doFinal(folder.getBytes());
        byte[] stored = new byte[16 + body.length];
        System.arraycopy(body, 0, stored, 16, body.length);
        ResidualFileInfo row = new ResidualFileInfo();
        row.setPackageId(packages.queryPackage(pkg).getId());
        row.setPath(Crypto.toHex(stored));
        new ResidualFileTable(context).insertResidualFiles(Collections.singletonList(row));
    }

    @Test
    public void uninstalledAppScannerTakesExistingLeftoversOfRemovedAppsOnly() throws Exception {
        recordLeftover(context, "com.example.gone", 0, "/GoneApp");
        recordLeftover(context, "com.example.kept", 1, "/KeptApp");
        recordLeftover(context, "com.example.clean", 0, "/NothingLeft");
        File gone = new File(root, "GoneApp");
        write(new File(gone, "save.dat"), 10);
        write(new File(root, "KeptApp/save.dat"), 10);

        List<String> found = scan(new UninstalledAppScanner());
        assertEquals(1, found.size());
        assertTrue(found.get(0).startsWith("@packagecom.example.gone@iconpath"));
        assertTrue(found.get(0).endsWith("@path" + gone.getAbsolutePath()));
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

    @Test
    public void aScanCancelledBeforeItRunsStillTellsItsListenerItFinished() {
        final List<String> calls = new ArrayList<String>();
        ScanTask task = new ScanTask.Builder(context).setListener(new ScanTask.ScanListener() {
            public void onStart() { calls.add("start"); }
            public void onProgress(StorageStats.ScanState state) {}
            public void onFile(String pkgName) {}
            public void onFinish() { calls.add("finish"); }
        }).build();
        task.addScanner(new ApkScanner());
        task.cancel();
        task.run();

        assertEquals(Arrays.asList("start", "finish"), calls);
        assertEquals(5, task.getStage());
    }
}
