package com.zenrivio.datacollection.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.firebase.storage.FirebaseStorage;
import com.zenrivio.batteryadvisor.activity.Screens;
import com.zenrivio.datacollection.filedata.DataCollectionTable;
import com.zenrivio.datacollection.filedata.FileInfo;
import com.zenrivio.schedule.ScheduleEventReceiver;
import com.zenrivio.standin.StandInRunner;
import com.zenrivio.storageclean.FreshProcess;
import com.zenrivio.storageclean.SCManager;
import com.zenrivio.storageclean.StorageCleanManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Its own sandbox, so the schedule reads the clock that the test moves.
@RunWith(StandInRunner.class)
@Config(instrumentedPackages = {"com.zenrivio.datacollection", "com.zenrivio.schedule"})
public class DataCollectionUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The junk scan records the files it visits; two days on, they are zipped into the bucket and leave the table. */
    @Test
    public void theScannedFilesAreZippedIntoTheBucketAndLeaveTheTable() throws Exception {
        FreshProcess.start();
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[4096]);
        }
        Screens.acceptEula();

        StorageCleanManager.ScanSession session = SCManager.getInstance(app).getStorage().getScanSession();
        DataCollectionTable table = new DataCollectionTable(app);
        for (int i = 0; i < 2000 && (session.scanTask.getStage() < 6 || table.countFiles() == 0); i++) {
            Thread.sleep(10);
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertTrue(rowsUnder(table, root) > 0);

        File bucket = new File(FirebaseStorage.root, "storage-bucket.example/ResidualFile");
        List<String> before = bucket.exists() ? Arrays.asList(bucket.list()) : new ArrayList<String>();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(49));
        app.sendBroadcast(new Intent(app, ScheduleEventReceiver.class)); // the schedule's alarm
        // Robolectric gives the scan a second root beside the external storage directory; the
        // upload names paths from that directory, so only the rows under it are deleted.
        for (int i = 0; i < 100 && rowsUnder(table, root) > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(0, rowsUnder(table, root));

        // The zip is named for the install and the time; the one new in the bucket holds the scan.
        List<String> added = new ArrayList<>(Arrays.asList(bucket.list()));
        added.removeAll(before);
        assertEquals(1, added.size());
        String fileInfo = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(bucket, added.get(0))))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().endsWith("file_info.json")) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    zip.transferTo(text);
                    fileInfo = text.toString("UTF-8");
                }
            }
        }
        assertTrue(fileInfo, fileInfo.contains("/Music/song.mp3"));
    }

    private static int rowsUnder(DataCollectionTable table, String root) {
        int rows = 0;
        for (FileInfo row : table.queryFiles(300)) {
            rows += row.getPath().startsWith(root) ? 1 : 0;
        }
        return rows;
    }
}
