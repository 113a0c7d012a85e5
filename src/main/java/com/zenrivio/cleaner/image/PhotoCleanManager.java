/*
 * Schedules and carries out the automatic removal of images that ImageHashDao reports as deleted,
 * once a configurable delay has passed since each image's timestamp. A process-wide instance
 * registers a trigger and a reminder with the schedule manager under one fixed key. The trigger
 * picks the next run from the earliest timestamp and drops the schedule when nothing is pending.
 * The reminder deletes the files that are due, removes their rows, rescans the paths and blocks
 * until the media scanner reports each one, then notifies listeners. The delay lives in the
 * storage selected by accountId, so the id passed to setAccountId decides which stored value
 * applies.
 */
package com.zenrivio.cleaner.image;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.utils.CallbackDispatcher;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoCleanManager {
    
    private ScheduleTrigger scheduleTrigger;
    private ScheduleReminder scheduleReminder;
    
    private static PhotoCleanManager instance = null;
    private static final String TAG = "PhotoCleanManager";
    private String accountId;
    
    private PhotoCleanManager(){}
    
    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance is shared between
     * threads.
     */
    public static String formatTime(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(time);
        return formatter.format(date);
    }
    
    /**
     * Get a instance of PhotoCleanManager.
     * @return PhotoCleanManager
     */
    public static PhotoCleanManager getInstance() {
        // Double-checked creation: the unlocked check skips locking once the instance exists, and
        // the second check inside the lock keeps two racing callers from each creating one.
        if (instance == null) {
            synchronized(PhotoCleanManager.class) {
                if (instance == null) {
                    instance = new PhotoCleanManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Schedule the photo clean task.
     * @param context The Context object.
     */
    public void scheduleCleanup(Context context) {
        ScheduleManager manager = new ScheduleManagerDelegate(context);
        // The trigger and reminder are created once and reused on later calls, so every
        // registration under the key passes the same objects.
        if (scheduleTrigger == null) {
            scheduleTrigger = new PhotoCleanTrigger();
        }
        
        if (scheduleReminder == null) {
            scheduleReminder = new PhotoCleanReminder();
        }
        
        manager.set("com.zenrivio.ba.storage.photoclean", scheduleTrigger,
                scheduleReminder);
    }

    /**
     * Set the id used to look up the storage.
     * @param accountId The storage id.
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Get the delay hours.
     * @param context {@code Context}
     * @return long value, in hours, default value is 2L.
     */
    public long getDelayHours(Context context) {
        StorageManagerDelegate storageManager = new StorageManagerDelegate(context);
        Storage storage = (Storage) storageManager.getStorage(accountId);
        // Falls back to 2 hours when no value has been stored under this key.
        long delayHours = storage.getLong("storage_photo_auto_delete_delay_time", 2L);
        return delayHours;
    }
    
    /**
     * Set the delay hours.
     * @param context {@code Context}
     * @param hours The delay time, in hours.
     */
    public void setDelayHours(Context context, long hours) {
        StorageManagerDelegate mStorageManager = new StorageManagerDelegate(context);
        Storage mStorage = (Storage) mStorageManager.getStorage(accountId);
        mStorage.edit().putLong("storage_photo_auto_delete_delay_time", hours).commit();
        // Sets the schedule again after the new value is committed; nextTriggerTime reads the
        // delay on each call, so it uses the updated hours.
        scheduleCleanup(context);
    }

    private static class PhotoCleanTrigger implements ScheduleTrigger {

        public PhotoCleanTrigger() {
            super();
        }

        @Override
        public long nextTriggerTime(final Context context, long currentTime,
                long lastTriggerTime) {
            // get the collection of deleted images
            long startTime = System.currentTimeMillis();
            ImageHashDao dao = new ImageHashDao(context);

            List<ImageInfo> list = dao.getDeletedImages();
            int size = list.size();

            // Long.MAX_VALUE is returned as a time that is never reached, and the schedule's
            // removal is posted to the main looper instead of running on the calling thread.
            if (list.size() == 0) {
                // nothing left to clean: remove the PhotoClean schedule on the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        ScheduleManagerDelegate schedule = new ScheduleManagerDelegate(
                                context);
                        schedule.remove("com.zenrivio.ba.storage.photoclean");
                    }
                });
                return Long.MAX_VALUE;
            } else {

                /* Trigger at the earliest delete timestamp in the list plus the delay:
                 * minRealDelTime = min(timeStamp) + delayDelTime
                 **/
                long minTimeStamp = list.get(0).getTimeStamp();
                for (int i = 0; i < size; i++) {
                    ImageInfo itemImageInfo = list.get(i);
                    minTimeStamp = (minTimeStamp > itemImageInfo.getTimeStamp()) ? itemImageInfo
                            .getTimeStamp() : minTimeStamp;
                }
                // Hours become milliseconds: 2 hours gives 1000 * 2 * 60 * 60 = 7,200,000 ms.
                // Example: timestamps at 09:30 and 10:00 with that delay give a next trigger at
                // 11:30.
                long delayDelTime = 1000 * PhotoCleanManager.getInstance()
                        .getDelayHours(context) * 60 * 60;
                long minRealDelTime = minTimeStamp + delayDelTime;

                long endTime = System.currentTimeMillis();
                if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(
                            TAG,
                            "minRealDelTime is:" + formatTime(minRealDelTime)
                                    + ",delayDelTime is:" + delayDelTime
                                    + ",cost time is:" + (endTime - startTime));
                }
                return minRealDelTime;
            }
        }
    }

    private static class PhotoCleanReminder implements ScheduleReminder {

        public PhotoCleanReminder() {
            super();
        }

        @Override
        public void fire(Context context, int minutesLimit,
                ScheduleListener listener) {

            long startTime = System.currentTimeMillis();

            ImageHashDao dao = new ImageHashDao(context);
            List<ImageInfo> list = dao.getDeletedImages();
            int size = list.size();
            // current time
            long curTime = System.currentTimeMillis();
            // Same conversion as in nextTriggerTime, read fresh on each run so a changed delay
            // applies at once.
            long delayDelTime = 1000 * PhotoCleanManager.getInstance()
                    .getDelayHours(context) * 60 * 60;
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "delayDelTime is:" + delayDelTime
                        + ",totalDelPhotoSize is:" + size
                        + ",totalDelPhotoList is:" + list);
            }
            List<String> pathList = new ArrayList<String>();
            List<ImageInfo> delPhotoList = new ArrayList<ImageInfo>();

            for (int i = 0; i < size; i++) {
                ImageInfo loopImageInfo = list.get(i);
                long loopRealDelTime = loopImageInfo.getTimeStamp()
                        + delayDelTime;

                if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                    DebugLog.debug(TAG, "loopRealDelTime is:"
                            + formatTime(loopRealDelTime));
                }
                // Covers files that are due now, overdue, or due within the next five minutes.
                // Example: a 12:00 timestamp with a 2-hour delay is due at 14:00; at 13:56 the gap
                // is 4 minutes, so the file is removed in this run.
                if (loopRealDelTime - curTime < 5 * 60 * 1000) {

                    try {
                        File fileToBeDel = new File(loopImageInfo.getPath());
                        boolean delSuccess = fileToBeDel.delete();
                        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                            DebugLog.debug(TAG, "file "
                                    + loopImageInfo.getPath()
                                    + " is deleted,delSuccess is:" + delSuccess);
                        }
                        // The path is recorded whenever delete() returns, whether it returned true
                        // or false; only a thrown exception leaves an image out of both lists.
                        pathList.add(loopImageInfo.getPath());
                        delPhotoList.add(loopImageInfo);
                    } catch (Exception e) {
                        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                            DebugLog.debugThrowable(TAG,
                                    "auto delete photo failed,loopImageInfo is:"
                                            + loopImageInfo, e);
                        }
                    }
                }
            }

            // Drops the database rows for exactly the paths collected above, so images that were
            // not yet due stay pending for the next trigger.
            dao.deleteByPaths(pathList);

            long endTime = System.currentTimeMillis();

            // Scan notify system ContentProvider
            PathScanListener scanListener = new PathScanListener(pathList);
            // Scanning the removed paths lets the media scanner update its records for them, and
            // each path reports back through scanListener.
            MediaScannerConnection.scanFile(context,
                    pathList.toArray(new String[pathList.size()]), null,
                    scanListener);
            /*
             * block the Thread until scan has completed.
             */
            synchronized (scanListener){
                // An interrupt ends the wait early, and the run goes on to notify listeners with
                // what was removed.
                try{
                    while(!scanListener.isScanCompleted()){
                        scanListener.wait();
                    }
                }catch (InterruptedException e){
                    // stop waiting when interrupted
                }
            }
            
            long endTimeAfterScan = System.currentTimeMillis();

            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "total cost time is:"
                        + (endTimeAfterScan - startTime) + ",scan cost time is:"
                        + (endTimeAfterScan - endTime));
            }

            // Listeners registered under TAG receive the images removed in this run.
            CallbackDispatcher.getInstance().notifyListeners(TAG,
                    4, delPhotoList);

            if (listener != null) {
                // onFired is called only after the files, rows and scan have all been handled.
                listener.onFired();
            }
        }
    }
    
    /**
     * Tracks which scanned paths are still outstanding and wakes the waiting reminder once none
     * remain.
     */
    private static class PathScanListener implements MediaScannerConnection.OnScanCompletedListener {

        private List<String> mPathList = new ArrayList<String>();
        private boolean mScanCompleted = false;

        public PathScanListener(List<String> pathList) {
            // Copies the paths, so removals from the tracking list do not touch the caller's list.
            if (pathList == null || pathList.size() == 0) {
                mPathList.clear();
            } else {
                mPathList.addAll(pathList);
            }
            // nothing to scan means the scan is already complete
            mScanCompleted = mPathList.isEmpty();
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "onScanCompleted() is called,path is:"
                        + path + ",mPathList is:" + mPathList);
            }
            synchronized (this) {
                // A reported path that is not in the list leaves it unchanged; the completion flag
                // is set and notifyAll wakes the waiter only when the last outstanding path is
                // removed.
                mPathList.remove(path);
                if (mPathList.size() == 0) {
                    mScanCompleted = true;
                    notifyAll();
                }
            }
        }

        /**
         * fire reads this while holding this object's lock, the same lock onScanCompleted takes
         * before it changes the flag.
         */
        public boolean isScanCompleted() {
            return mScanCompleted;
        }

    }
}
