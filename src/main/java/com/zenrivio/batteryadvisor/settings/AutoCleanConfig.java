/*
 * The static accessors each fetch the storage afresh through StorageManagerDelegate and read or
 * write a single key. The setters write through the storage's editor and call commit.
 */
package com.zenrivio.batteryadvisor.settings;

import android.content.Context;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

/**
 * Memory auto-clean settings, kept in the memory feature's "mc.cfg" storage, where ConfigWatcher
 * hears their changes: auto clean is off and its threshold is 75 percent until set.
 */
public final class AutoCleanConfig {
    private static final String STORAGE_NAME = "mc.cfg";
    private static final String AUTO_CLEAN_MEMORY_ENABLER = "auto_clean_memory_enabler";
    private static final String AUTO_CLEAN_MEMORY_THRESHOLD = "auto_clean_memory_threshold";

    private AutoCleanConfig() {
    }

    private static Storage getStorage(Context context) {
        // The cast assumes the delegate returns a Storage for this name. Any other object throws
        // ClassCastException.
        return (Storage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
    }

    public static boolean isAutoCleanMemoryEnabled(Context context) {
        return getStorage(context).getBoolean(AUTO_CLEAN_MEMORY_ENABLER, false);
    }

    public static void setAutoCleanMemoryEnabled(Context context, boolean enabled) {
        getStorage(context).edit().putBoolean(AUTO_CLEAN_MEMORY_ENABLER, enabled).commit();
    }

    public static int getAutoCleanMemoryThreshold(Context context) {
        // The threshold is not range-checked on read or on write, so any int given to the setter
        // comes back unchanged.
        return getStorage(context).getInt(AUTO_CLEAN_MEMORY_THRESHOLD, 75);
    }

    public static void setAutoCleanMemoryThreshold(Context context, int threshold) {
        getStorage(context).edit().putInt(AUTO_CLEAN_MEMORY_THRESHOLD, threshold).commit();
    }
}
