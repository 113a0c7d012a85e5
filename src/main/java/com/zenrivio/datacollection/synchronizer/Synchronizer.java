package com.zenrivio.datacollection.synchronizer;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zenrivio.datacollection.device.DeviceInfo;
import com.zenrivio.datacollection.filedata.DataCollectionTable;
import com.zenrivio.datacollection.filedata.FileInfo;
import com.zenrivio.datacollection.upload.ResidualUploader;
import com.zenrivio.datacollection.util.AppInfoCollector;
import com.zenrivio.datacollection.util.FileUtils;
import com.zenrivio.datacollection.util.JsonUtils;
import com.zenrivio.datacollection.util.ZipUtils;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fbreport.UploadCallback;
import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.schedule.ScheduleManager;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleTrigger;

import java.io.File;
import java.util.List;

public class Synchronizer {
    private final String TAG = "DCSynchronizer";
    private ScheduleReminder reminder;
    private ScheduleTrigger trigger;

    private static Synchronizer instance = null;

    public static synchronized Synchronizer getInstance() {
        if (instance == null) {
            synchronized (Synchronizer.class) {
                if (instance == null) {
                    instance = new Synchronizer();
                }
            }
        }
        return instance;
    }

    private Synchronizer() {
    }

    public void schedule(Context context) {
        ScheduleManager sm = new ScheduleManagerDelegate(context);

        if (null == trigger) {
            trigger = new DataCollectionTrigger();
        }

        if (null == reminder) {
            reminder = new DataCollectionReminder();
        }

        sm.set("com.zenrivio.batteryoptimizer.datacollection", trigger, reminder);
    }

    private class DataCollectionTrigger implements ScheduleTrigger {
        @Override
        public long nextTriggerTime(Context context, long now, long last) {
            DebugLog.debug(TAG, "Data collection synchronizer -- getNextTriggerTime, now : " + now + ", previous : " + last);
            return (now + 172800000L);
        }
    }

    private class DataCollectionReminder implements ScheduleReminder {
        @Override
        public void fire(Context context, int id, ScheduleListener res) {
            DebugLog.debug(TAG, "Data collection synchronizer - fire");

            DataCollectionTable dct = new DataCollectionTable(context);

            List<FileInfo> fileList = dct.queryFiles(300);
            if ((null == fileList) || (0 == fileList.size())) {
                if (res != null) {
                    res.onFired();
                }
                return;
            }

            // compress data
            if (prepareUpload(context, fileList)) {
                // upload, and delete upload files
                uploadData(context, fileList);
            }

            if (res != null) {
                res.onFired();
            }
        }
    }

    private boolean prepareUpload(Context context, List<FileInfo> fileList) {
        DebugLog.debug(TAG, "prepareUploadData");
        FileUtils.createCacheDirs(context);

        if (prepareFileData(context, fileList)) {
            prepareDeviceData(context);
            prepareAppData(context);
            compressData(context);

            return true;
        } else {
            return false;
        }
    }

    // convert filedata to compress
    private boolean prepareFileData(Context context, List<FileInfo> fileList) {
        DebugLog.debug(TAG, "prepareFileData");

        for (FileInfo fi : fileList) {
            if ((null != fi) && (fi.getSize() < 104857600L)) {
                String hash = FileUtils.computeFileHash(fi.getPath(), fi.getSize());
                if (!hash.isEmpty()) {
                    fi.setHash(hash);
                }
            }
            File path = Environment.getExternalStorageDirectory();
            fi.setPath(fi.getPath().substring(path.getAbsolutePath().length()));
        }

        FileUtils.writeTextFile(context, (FileUtils.getUploadCacheDir(context) + File.separator + "file_info.json"), JsonUtils.toFileListJson(fileList));

        return true;
    }

    // convert deviceinfo to compress
    private void prepareDeviceData(Context context) {
        DebugLog.debug(TAG, "prepareDeviceData");
        DeviceInfo deviceInfo = new DeviceInfo();
        FileUtils.writeTextFile(context, (FileUtils.getUploadCacheDir(context) + File.separator + "device_info.json"), JsonUtils.toDeviceInfoJson(deviceInfo));
    }

    // convert appdata to compress
    private void prepareAppData(Context context) {
        DebugLog.debug(TAG, "prepareAppData");

        List appList = AppInfoCollector.collectInstalledApps(context);

        FileUtils.writeTextFile(context, (FileUtils.getUploadCacheDir(context) + File.separator + "app_info.json"), JsonUtils.toAppListJson(appList));
    }

    // compress
    private boolean compressData(Context context) {
        DebugLog.debug(TAG, "compressData");
        String uploadDir = FileUtils.getUploadCacheDir(context);
        String zipPath = FileUtils.getZipCacheDir(context) + File.separator + "data.zip";
        return ZipUtils.zipPath(uploadDir, zipPath);
    }

    // upload, then remove the uploaded files from the table
    private boolean uploadData(Context context, final List<FileInfo> fileList) {
        DebugLog.debug(TAG, "uploadData");
        String zipPath = FileUtils.getZipCacheDir(context) + File.separator + "data.zip";

        ResidualUploader.upload(context, zipPath, new UploadCallback() {
            @Override
            public void onResult(boolean result) {
                Log.d(TAG, "upload : " + result);
                if (result) {
                    deleteUploadedFiles(context, fileList);
                }
            }
        });

        return false;
    }

    private void deleteUploadedFiles(Context context, List<FileInfo> fileList) {
        DataCollectionTable dct = new DataCollectionTable(context);
        File path = Environment.getExternalStorageDirectory();
        for (FileInfo fi : fileList) {
            dct.deleteByPath(path.getAbsolutePath() + fi.getPath());
        }
    }
}
