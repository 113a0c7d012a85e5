package com.zenrivio.schedule;

import android.content.Context;

import com.zenrivio.config.Storage;
import com.zenrivio.config.Storage.StorageEditor;
import com.zenrivio.config.StorageManagerDelegate;

/**
 * Persists the boot time and timezone offset last used to compute task times, so that a restart
 * can detect a reboot or a timezone change.
 */
final class ScheduleSettings {
    /**
     * Gets the time that the device started up.
     * @param 	context the application's context.
     * @return	the time that the device started up.
     */
    public static final long getBootTime(final Context context) {
        final Storage settings = (Storage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
        // Defaults to 0 when nothing is stored yet, which guarantees a mismatch and a full
        // recalculation on the first check.
        return settings.getLong(KEY_BOOT_TIME, 0);
    }

    /**
     * Gets the stored timezone offset.
     * @param 	context the application's context.
     * @return	the stored timezone offset.
     */
    public static final int getTimezoneOffset(final Context context) {
        final Storage settings = (Storage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME);
        return settings.getInt(KEY_TIMEZONE_OFFSET, 0);
    }


    public static final void saveBootInfo(final Context context, final long bootTime, final int timezoneOffset) {
        final StorageEditor editor = ((Storage) new StorageManagerDelegate(context).getStorage(STORAGE_NAME)).edit();
        editor.putLong(KEY_BOOT_TIME, bootTime);
        editor.putInt(KEY_TIMEZONE_OFFSET, timezoneOffset);
        editor.commit();
    }

    private static final String KEY_BOOT_TIME = "boot_time";
    private static final String KEY_TIMEZONE_OFFSET = "timezone_offset";

    private static final String STORAGE_NAME = "schedule.settings";

}
