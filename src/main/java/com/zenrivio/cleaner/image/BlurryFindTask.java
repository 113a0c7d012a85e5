/*
 * Runs one worker thread that first re-registers stored blurry images with ImageScanner, then
 * drains a queue of file entries fed through the FindCallback methods, handing each to the current
 * ScanResultListener. onStart marks a scan as pending and starts the thread, onFound queues
 * entries, and onFinished clears the pending flag so the worker stops once the queue is empty. The
 * worker ends by calling onFinished on the listener and dropping it, unless cancel() came first,
 * in which case it returns early without a finish callback.
 */
package com.zenrivio.cleaner.image;

import android.content.Context;
import android.util.Log;

import com.zenrivio.cleaner.storage.StorageStats.FileEntry;
import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BlurryFindTask implements ImageScanner.FindCallback {

    private ScanResultListener listener;

    private ItemCollection<FileEntry> queue;

    private Context context;

    private Thread findThread;

    /**
     * True only while the runnable's body executes; it is set inside run(), not when the thread is
     * started.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    private Object lock = new Object();

    /**
     * Set by onStart and cleared by onFinished or cancel; while set, the worker keeps looping even
     * with an empty queue.
     */
    private AtomicBoolean scanPending = new AtomicBoolean(false);

    /**
     * Never reset, so after cancel() enqueue ignores entries and onStart does nothing.
     */
    private AtomicBoolean canceled = new AtomicBoolean(false);

    public BlurryFindTask(Context context) {
        this.context = context.getApplicationContext();
        this.queue = new UniqueItemList<>();
    }

    private Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {
            running.set(true);
            ImageScanner scanner = ImageScanner.getInstance();

            List<ImageInfo> result = new ImageHashDao(context).getAllImages();
            if(result.size() > 0){

                if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG, "startBlurScan");
                }
                for (ImageInfo imageInfo : result) {
                    if(imageInfo.getDeleteFlag() > 0){
                    }
                    // Only rows with a non-zero blur value whose file still exists are added, and
                    // with isBlur false they go into ImageScanner's full list but not its blurry
                    // list.
                    if(imageInfo.getBlur() != 0){
                        if(ImageUtils.fileExists(imageInfo.getPath())) {
                            scanner.addResult(imageInfo, false);
                        }
                    }
                }
                if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG, "startBlurScan query form database size=" + result.size());
                }
            }

            // Gives the scanner up to 2000 ms to deliver a first entry; enqueue's notifyAll ends
            // the wait early.
            if(queue.size() == 0){
                try {
                    synchronized (lock) {
                        lock.wait(2000);
                    }
                } catch (InterruptedException e) {
                    DebugLog.errorThrowable(TAG, "exception ", e);
                }
            }
            while (queue.size() > 0 || scanPending.get()) {

                if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG, "executing...");
                }

                if (canceled.get()) {
                    scanPending.set(false);
                    running.set(false);
                    return;
                }

                // Iterating a snapshot lets onFound add to the queue while entries are handled;
                // each entry is removed only after its listener call.
                Collection<FileEntry> snapshot = queue.snapshot();
                if (snapshot.size() > 0) {
                    Iterator<FileEntry> iterator = snapshot.iterator();
                    while (iterator.hasNext()) {
                        FileEntry entry = iterator.next();
                        if (canceled.get()) {
                            scanPending.set(false);
                            running.set(false);
                            return;
                        }

                        // Read into a local because cancel() may set the field to null between the
                        // check and the call.
                        ScanResultListener current = listener;
                        if(current != null){
                            current.onFound(entry, ImageScanner.getInstance());
                        }

                        queue.remove(entry);
                    }
                }
            }

            ScanResultListener finishedListener = listener;
            if(finishedListener != null){
                finishedListener.onFinished(ImageScanner.getInstance());
            }
            // With the listener cleared, ImageScanner.cancelScan can no longer match this task by
            // listener.
            listener = null;
            running.set(false);
        }
    };

    private void enqueue(FileEntry file) {
        if (file != null && !canceled.get()) {
            // The thread is started before the entry is added, so it may find an empty queue and
            // go into its timed wait; the notifyAll below wakes it.
            startThread();

            // The contains check keeps a single pending copy of an equal entry.
            if (!queue.contains(file)) {
                queue.add(file);
            }

            synchronized (lock) {
                lock.notifyAll();
            }

        }
    }

    private void startThread() {
        if (!running.get()) {

            if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "startFindThread");
            }

            // A Thread object can run only once, so it is created a single time per task; since
            // running turns true only inside run(), the isAlive check is what stops a second
            // start() from a quick repeat call.
            if (findThread == null) {
                findThread = new Thread(scanRunnable, "Blurry finder");
            }

            if(DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "start...");
            }

            if (!findThread.isAlive()) {
                findThread.start();
            }

        }
    }

    @Override
    public void onStart() {
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "onStart");
        }

        // Ignored while the worker runs or after cancel.
        if (!running.get() && !canceled.get()) {
            scanPending.set(true);

            startThread();
        }

    }

    @Override
    public void onFound(FileEntry file) {

        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {

            DebugLog.debug(TAG, "onFounded path=" + file.path + ", size=" + file.size);
        }

        enqueue(file);
    }

    public void cancel() {

        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {

            DebugLog.debug(TAG, "onCanceled");
        }

        // With the flags set, the worker's next canceled check returns without calling onFinished
        // on the listener.
        queue.clear();
        scanPending.set(false);
        canceled.set(true);
        listener = null;
    }

    @Override
    public void onFinished() {

        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "onFinished");
        }

        scanPending.set(false);
    }


    private final static String TAG = "ImagesFindTask";

    public void setListener(ScanResultListener listener){
        this.listener = listener;
    }

    public ScanResultListener getListener(){
        return this.listener;
    }
}
