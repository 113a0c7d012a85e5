/*
 * Looks up JPEG, PNG and BMP images in the MediaStore on a background thread, largest first, and
 * hands each one whose file exists and whose size is positive to every registered FindCallback.
 * startScan leads to startScanThread, which runs scanTask. The task first passes the DCIM and
 * Download folders to SingleMediaScanner, then calls onStart, queries, and calls onFound for each
 * image. It ends with onFinished while updating ImageScanner's state (1 once rows are read, 2 when
 * done). The running and cancelled flags are shared between the caller and the scan thread; after
 * cancel, this instance never starts another scan.
 */
package com.zenrivio.cleaner.image;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.zenrivio.cleaner.image.ImageScanner.FindCallback;
import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.cleaner.storage.StorageUtils;
import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BlurScanner {

    private Context context;
    private ItemCollection<FindCallback> listeners;
    /**
     * Set true by the scan thread itself at the top of run and cleared on each exit path, so it
     * only turns true once the thread has begun executing.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Never reset, so after cancel both the running task and every later startScan call stop
     * early.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private Thread scanThread; // scan thread

    public BlurScanner(Context context) {
        this.context = context.getApplicationContext();

        listeners = new UniqueItemList<ImageScanner.FindCallback>();
    }

    
    /**
     * The contains check keeps a callback from being registered twice, so it is notified once per
     * event.
     */
    public void addListener(ImageScanner.FindCallback callback) {
    	if(!listeners.contains(callback)) {
    		listeners.add(callback);
    	}
    }

    /**
     * Returns the first listener of the snapshot; with no listener registered the array is empty
     * and indexing it throws.
     */
    public FindCallback getListener() {
        return (FindCallback) listeners.snapshot().toArray()[0];
    }
    
    private void notifyStart() {
    	for(FindCallback listener : listeners.snapshot()) {
    		listener.onStart();
    	}
    }
    
    private void notifyFound(FileEntry fileEntry) {
    	for(FindCallback listener : listeners.snapshot()) {
    		listener.onFound(fileEntry);
    	}    	
    }
    
    private void notifyFinished() {
    	for(FindCallback listener : listeners.snapshot()) {
    		listener.onFinished();
    	}    	
    }

    /**
     * Notify media service to scan folders to make sure media files are all in
     * media service.
     */
    private void scanFolders() {
        // Only folders that exist are passed on, so the list may be empty when neither is present.
        final File dcimDir = StorageUtils.getDcimDir();
        final File downloadDir = StorageUtils.getDownloadDir();

        List<String> dirs = new ArrayList<String>();

        if (dcimDir.exists()) {
            dirs.add(dcimDir.getAbsolutePath());
        }

        if (downloadDir.exists()) {
            dirs.add(downloadDir.getAbsolutePath());
        }

        startMediaScan(dirs);
    }
    
    /**
     * scan folders by media service
     */
    private void startMediaScan(List<String> folders) {
    	new SingleMediaScanner(context, folders).startScan();
    }
    
    private boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void startScan() {
        startScanThread();
    }

    /**
     * Shared by every thread created in startScanThread; each exit clears running so a later
     * startScan can run again.
     */
    private Runnable scanTask = new Runnable() {

        @Override
        public void run() {
            running.set(true);
            if (DebugLog.isLoggable("ImageScanTask", Log.DEBUG)) {
                DebugLog.debug("ImageScanTask", "scanning ..");
            }
            ImageScanner scanStatus = ImageScanner.getInstance();
            // A cancel that arrived before the thread got here ends it before any listener is
            // notified.
            if (cancelled.get()) {
                running.set(false);
                return;
            }
            scanFolders();
            notifyStart();
            // When external storage is not mounted, listeners still see onStart followed by
            // onFinished, and state 2 is set without querying.
            if (!isMounted()) {
                scanStatus.setState(2);
                notifyFinished();
                running.set(false);
                return;
            }

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            ContentResolver resolver = context.getContentResolver();

            // A null projection returns all columns, which covers the DATA, SIZE and _ID columns
            // read below.
            String[] columns = null;
            // Three placeholders, bound in order to the three MIME types in mimeType.
            String mimeCondition = MediaStore.Images.Media.MIME_TYPE
                    + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or "
                    + MediaStore.Images.Media.MIME_TYPE + "=?";
            String[] mimeType = new String[]{
                    "image/jpeg",
                    "image/png",
                    "image/bmp"
            };

            Cursor cur = null;

            try {
                cur = resolver.query(uri, columns, mimeCondition, mimeType,
                        MediaStore.Images.Media.SIZE + " DESC");

                // A null or empty cursor skips the loop and state 1, going straight to state 2 and
                // onFinished.
                if (null != cur && cur.getCount() > 0) {
                    cur.moveToFirst();
                    scanStatus.setState(1);
                    do {
                        // Returning here still runs the finally block, so the cursor is closed,
                        // but neither state 2 nor onFinished is sent.
                        if (cancelled.get()) {
                            running.set(false);
                            return;
                        }

                        String path = cur.getString(cur
                                .getColumnIndex(MediaStore.Images.Media.DATA));
                        long size = cur.getLong(cur
                                .getColumnIndex(MediaStore.Images.Media.SIZE));
                        long id = cur.getLong(cur
                                .getColumnIndex(MediaStore.Images.Media._ID));

                        FileEntry fileEntry = new FileEntry();
                        fileEntry.path = path;
                        fileEntry.size = size;

                        if (DebugLog.isLoggable("ImageScanTask", Log.DEBUG)) {
                            DebugLog.debug("ImageScanTask", "startBlurScan path=" + path
                                    + ",size=" + size);
                        }
                        // Rows whose file is gone from disk or whose size is zero are logged but
                        // not reported.
                        if (ImageUtils.fileExists(path) && size > 0) {

                            notifyFound(fileEntry);
                        }
                    } while (cur.moveToNext());
                }
            } catch (Exception e) {

            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            // An exception in the query or loop ends reading without a report; if not cancelled,
            // listeners still get onFinished after whatever was already found.
            if (!cancelled.get()) {
                scanStatus.setState(2);
                notifyFinished();
            }

            running.set(false);
        }
    };

    private void startScanThread() {
        // Nothing starts while a scan is running or after cancel.
        if (!running.get() && !cancelled.get()) {
            if (DebugLog.isLoggable("ImageScanTask", Log.DEBUG)) {
                DebugLog.debug("ImageScanTask", "startScanThread");
            }
            // A new Thread object is made whenever the previous one is no longer alive.
            if (scanThread == null || !scanThread.isAlive()) {
                scanThread = new Thread(scanTask);
            }
            if (DebugLog.isLoggable("ImageScanTask", Log.DEBUG)) {
                DebugLog.debug("ImageScanTask", "scan start...");
            }
            // Checked again so that an alive thread kept by the branch above is not started a
            // second time, which Thread.start would reject.
            if (!scanThread.isAlive()) {
                scanThread.start();
            }
        }
    }

    public void cancel() {
        cancelled.set(true);
    }
}
