/*
 * Reads and writes storage-clean settings in the shared-preferences storage named by STORAGE_NAME.
 * Instances serve as that storage for the config framework, handed out by SCStorageAgent. The
 * static getters and setters instead look the storage up on every call through a new
 * StorageManagerDelegate and cast it to Storage. Each getter supplies its own default when its key
 * is absent, and each setter opens an editor and commits one value. On upgrade the stored
 * scan-depth limit is cleared before the base upgrade runs, so later reads fall back to the
 * default.
 */
package com.zenrivio.sc.storage;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

/**
 * Storage clean settings kept in the "sc.cfg" storage.
 *
 */
public final class StorageSettings extends SharedPrefsStorage {
    /**
     * Shared by the constructor and every static accessor; StorageHelper repeats the same literal
     * for its own flag, so both must change together.
     */
    public static final String STORAGE_NAME = "sc.cfg";
    private static final String APP_TEMP_FILE_THRESHOLD = "app_temp_file_threshold";
    private static final String BIG_FILE_THRESHOLD = "big_file_threshold";
    private static final String AUTO_CLEAN_STORAGE_ENABLER = "auto_clean_storage_enabler";
    private static final String AUTO_CLEAN_STORAGE_THRESHOLD = "auto_clean_storage_threshold";
    private static final String STORAGE_LOW_THRESHOLD = "storage_low_threshold";
    private static final String PREF_JUNK_TAB_COACH_MARK_FIRST_SHOW = "sc_junk_coach_mark_first_show";
    private static final String PREF_IMAGE_TAB_COACH_MARK_FIRST_SHOW = "sc_image_coach_mark_first_show";
    private static final String PREF_FILE_TAB_COACH_MARK_FIRST_SHOW = "sc_file_coach_mark_first_show";

    public StorageSettings(Context ctx) {
        super(ctx, STORAGE_NAME);
    }

    /**
     * Defaults to false, so auto clean reads as off until a value has been stored.
     */
    public static boolean isAutoCleanEnabled(Context context) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        return storage.getBoolean(AUTO_CLEAN_STORAGE_ENABLER, false);
    }

    public static void setAutoCleanEnabled(Context context, boolean enabled) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        storage.edit().putBoolean(AUTO_CLEAN_STORAGE_ENABLER, enabled).commit();
    }

    public static int getAutoCleanThreshold(Context context) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        // Returns 70 when no value has been stored.
        return storage.getInt(AUTO_CLEAN_STORAGE_THRESHOLD, 70);
    }

    public static void setAutoCleanThreshold(Context context, int threshold) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        storage.edit().putInt(AUTO_CLEAN_STORAGE_THRESHOLD, threshold).commit();
    }

    public static int getAppTempFileThreshold(Context context) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        // Returns 5 * 60 = 300 when unset; the matching setter calls its argument maxAge.
        return storage.getInt(APP_TEMP_FILE_THRESHOLD, 5 * 60);
    }

    public static void setAppTempFileThreshold(Context context, int maxAge) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        storage.edit().putInt(APP_TEMP_FILE_THRESHOLD, maxAge).commit();
    }

    /**
     * Treats the stored value as megabytes: the L suffix makes the product long, so the default 10
     * gives 10 * 1024 * 1024 = 10485760 bytes and large stored values cannot overflow int.
     */
    public static long getBigFileThresholdBytes(Context context) {
        return getBigFileThreshold(context) * 1024L * 1024L;
    }

    public static int getBigFileThreshold(Context context) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        return storage.getInt(BIG_FILE_THRESHOLD, 10);
    }

    /**
     * Returns 30 when unset; StorageColorProvider divides this value by total storage bytes to
     * choose between orange and red.
     */
    public static int getStorageLowThreshold(Context context) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        return storage.getInt(STORAGE_LOW_THRESHOLD, 30);
    }

    /**
     * Public, unlike the other keys, and removed again by onUpgrade.
     */
    public static final String MAX_SCAN_DEPTH = "max_scan_depth";

    public static int getMaxScanDepth(Context context) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        // Integer.MAX_VALUE as the default leaves the depth effectively unbounded unless a value
        // is stored.
        return storage.getInt(MAX_SCAN_DEPTH, Integer.MAX_VALUE);
    }


    public static boolean isJunkCoachMarkFirstShow(Context context){
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        // The three coach-mark flags all default to false, so each reads false until its setter
        // stores true.
        return storage.getBoolean(PREF_JUNK_TAB_COACH_MARK_FIRST_SHOW, false);
    }

    public static void setJunkCoachMarkFirstShow(Context context, boolean firstShow) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        storage.edit().putBoolean(PREF_JUNK_TAB_COACH_MARK_FIRST_SHOW, firstShow).commit();
    }

    public static boolean isImageCoachMarkFirstShow(Context context){
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        return storage.getBoolean(PREF_IMAGE_TAB_COACH_MARK_FIRST_SHOW, false);
    }

    public static void setImageCoachMarkFirstShow(Context context, boolean firstShow) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        storage.edit().putBoolean(PREF_IMAGE_TAB_COACH_MARK_FIRST_SHOW, firstShow).commit();
    }

    public static boolean isFileCoachMarkFirstShow(Context context){
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        return storage.getBoolean(PREF_FILE_TAB_COACH_MARK_FIRST_SHOW, false);
    }

    public static void setFileCoachMarkFirstShow(Context context, boolean flag) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        storage.edit().putBoolean(PREF_FILE_TAB_COACH_MARK_FIRST_SHOW, flag).commit();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        // Removes MAX_SCAN_DEPTH and commits before delegating to the base upgrade, so after any
        // version change getMaxScanDepth returns its default until a new value is written.
        Storage.StorageEditor se = edit();
        se.remove(MAX_SCAN_DEPTH);
        se.commit();
        super.onUpgrade(oldVersion, newVersion);
    }
}
