/*
 * Trigger of type 4 that fires when an ad junk scan finds at least 50 MiB while the stored
 * cleanable size is under 100 MiB. isEligible and isSkippable each start a fresh scan through
 * scanJunkFiles. They then block on lock for up to ten minutes, until the scan's finish callback
 * stores junkSize and notifies. shouldTrigger spaces repeats by the inherited count: 8 hours apart
 * at first, then 30 days.
 */
package com.zenrivio.batteryadvisor.alerts.triggers;

import android.content.Context;

import com.zenrivio.cleaner.storage.AdJunkScanner;
import com.zenrivio.cleaner.storage.ScanExecutable;
import com.zenrivio.cleaner.storage.ScanTask;
import com.zenrivio.cleaner.storage.StorageCleaner;
import com.zenrivio.cleaner.storage.StorageStats;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.sc.storage.StorageSettings;

public class JunkFileTrigger extends BaseTrigger {
    private final String tag = "ADJunkFileTrigger";

    Object lock = new Object();
    /**
     * Written by the scan's finish callback under lock. It starts at 0 and keeps the previous
     * scan's value if a wait times out.
     */
    long junkSize;

    public JunkFileTrigger(Context context) {
        super(context);
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public boolean shouldTrigger() {
        long currentTime = System.currentTimeMillis();
        long lastTriggerTime = getLastTriggerTime();

        // && binds tighter than ||. With count 3 and a last trigger 9 hours ago, 9 h exceeds 8 h,
        // so it returns true; with count 8 the gap must exceed 30 days.
        return (lastTriggerTime == 0
                || count <= 7 && (currentTime - lastTriggerTime) > (8 * 3600 * 1000L)
                || count > 7 && (currentTime - lastTriggerTime) > (30 * 24 * 3600 * 1000L));
    }

    /**
     * Eligibility requires that we have:
     *
     * At least 50MB of ad junk
     * Cleanable junk is less than 100MB
     *
     * @return true if the trigger is eligible
     */
    @Override
    public boolean isEligible() {
        // The scan starts while lock is held, so a finish callback on another thread cannot set
        // junkSize and notify until wait releases the lock, and the notify is not lost.
        synchronized (lock) {
            try {
                scanJunkFiles();
                // The cleanable size is read before the wait. 50 * 1024 * 1024 = 52428800 and 100
                // * 1024 * 1024 = 104857600 bytes.
                long cleanableSize = NotificationTriggerStore.getCleanableSize(context);
                lock.wait(10 * 60 * 1000L);
                if (junkSize >= 50 * 1024 * 1024L && cleanableSize < 100 * 1024 * 1024L)
                    return true;
            } catch (InterruptedException ex) {
                DebugLog.errorThrowable(tag, "exception ", ex);
            }
            return false;
        }
    }

    @Override
    public boolean isSkippable() {
        boolean ret = true;
        // An overdue trigger is skipped without scanning, and an interrupted wait counts as not
        // skippable.
        if (!isOverdue()) {
            synchronized (lock) {
                try {
                    scanJunkFiles();
                    lock.wait(10 * 60 * 1000L);
                    if (junkSize >= 50 * 1024 * 1024L)
                        ret = false;
                } catch (InterruptedException ex) {
                    DebugLog.errorThrowable(tag, "exception ", ex);
                    ret = false;
                }
            }
        }
        return ret;
    }

    // Starts an ad junk scan; the size is stored and waiters are notified when it finishes
    private void scanJunkFiles() {
        final AdJunkScanner adJunkScanner = new AdJunkScanner();
        ScanTask.ScanListener scanListener = new ScanTask.ScanListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(StorageStats.ScanState scanState) {

            }

            @Override
            public void onFile(String s) {

            }

            @Override
            public void onFinish() {

            }
        };
        StorageCleaner.CleanListener cleanListener = new StorageCleaner.CleanListener() {
            @Override
            public void onTaskState(ScanExecutable scanExecutable, StorageCleaner.TaskState taskState) {
                if (taskState == StorageCleaner.TaskState.FINISH) {
                    synchronized (lock) {
                        junkSize = adJunkScanner.getTotalSize();
                        lock.notify();
                    }
                }
            }
        };
        StorageCleaner cleaner = new StorageCleaner();
        ScanTask task = new ScanTask.Builder(context)
                .setMaxDepth(StorageSettings.getMaxScanDepth(context))
                .setListener(scanListener)
                .build();

        task.addScanner(adJunkScanner);

        cleaner.addListener(cleanListener);
        cleaner.addFilter(task);
    }
}
