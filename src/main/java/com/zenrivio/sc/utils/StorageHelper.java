/*
 * Gathers helpers shared by the storage-clean screens: category key lists, a thumbnail-category
 * flag kept in the same preferences storage as StorageSettings, a relative "last used" label,
 * calendar-day comparisons, and summed capacity of removable mounts. The flag accessors look up
 * the storage anew through a StorageManagerDelegate on each call. formatLastUsed checks isToday
 * and isYesterday before falling back to day counts, and getStorageInfo supplies the total that
 * StorageColorProvider divides by.
 */
package com.zenrivio.sc.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.resources.storageclean.R;
import com.zenrivio.utils.MountsHelper;
import com.ixsarix.utils.DateUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StorageHelper {
    /**
     * Same name as StorageSettings.STORAGE_NAME, so this flag lives in that storage.
     */
    private static final String STORAGE_NAME = "sc.cfg";
    private static final String PREF_THUMBNAIL_CATEGORY_CHECKED = "is_thumbnail_category_checked";

    public static final String[] CACHE_TYPES = new String[] {
            "ext.appcache",
            "int.appcache",
            "top.appjunk",
            "ext.thumbnail",
            "ext.apk",
            "ext.adjunk",
            "uninstalled.app.files"
    };

    public static final String[] BIG_FILE_TYPES = new String[]{
            "ext.bigfile",
            "ext.sysdownload"
    };

    public static final String[] PHOTO_TYPES = new String[]{
            "ext.similarphoto",
            "ext.blurryphoto",
            "ext.trashcan"
    };

    public static final boolean isThumbnailCategoryChecked(Context context) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        // Defaults to true, so the thumbnail category counts as checked until a value is stored.
        return storage.getBoolean(PREF_THUMBNAIL_CATEGORY_CHECKED, true);
    }

    public static final void setThumbnailCategoryChecked(Context context, boolean checked) {
        final StorageManagerDelegate storageMgr = new StorageManagerDelegate(context);
        final Storage storage = (Storage) storageMgr.getStorage(STORAGE_NAME);
        storage.edit().putBoolean(PREF_THUMBNAIL_CATEGORY_CHECKED, checked).commit();
    }

    public static String formatLastUsed(Context context, long lastUsedTime) {
        String ret = "";
        Date date = new Date(lastUsedTime);
        int days = DateUtils.daysSince(lastUsedTime);
        // Months use a flat 30 days, so 75 days gives 2.
        int month = days / 30;
        // Order matters: the calendar checks for today and yesterday come first, so those dates
        // get their labels whatever daysSince returns; the day ranges then run from largest to
        // smallest.
        if (isToday(date)) {
            ret = context.getString(R.string.sc_last_used_today);
        } else if (isYesterday(date)) {
            ret = context.getString(R.string.sc_last_used_yesterday);
        } else if (days >= 365) {
            ret = context.getString(R.string.sc_last_used_one_year_ago);
        } else if (days >= 60) {
            ret = context.getString(R.string.sc_last_used_months_ago, Integer.valueOf(month));
        } else if (days >= 30) {
            ret = context.getString(R.string.sc_last_used_one_month_ago);
        } else if (days > 1) {
            ret = context.getString(R.string.sc_last_used_days_ago, Integer.valueOf(days));
        } else if (days == 1) {
            ret = context.getString(R.string.sc_last_used_one_day_ago);
        } else {
            // Reached when days is 0 or less but the date is neither today nor yesterday, as with
            // a future time; prints the date with the system date-format setting, or the locale's
            // medium format when that setting is empty.
            String strDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            java.text.DateFormat dt = TextUtils.isEmpty(strDateFormat) ?
                    DateFormat.getMediumDateFormat(context) : new SimpleDateFormat(strDateFormat, Locale.getDefault());
            ret = dt.format(date);
        }
        return ret;
    }

    /**
     * Compares fields in the default calendar and time zone and needs the same era and year with a
     * day-of-year difference of exactly 1, so December 31 does not count as yesterday on January
     * 1.
     */
    public static boolean isYesterday(Date date) {
        Date currentDate = Calendar.getInstance().getTime();
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(currentDate);
        Calendar yesterCal = Calendar.getInstance();
        yesterCal.setTime(date);
        return (todayCal.get(Calendar.ERA) == yesterCal.get(Calendar.ERA) &&
                todayCal.get(Calendar.YEAR) == yesterCal.get(Calendar.YEAR) &&
                todayCal.get(Calendar.DAY_OF_YEAR) - yesterCal.get(Calendar.DAY_OF_YEAR) == 1);
    }

    private static boolean isToday(Date date) {
        Date currentDate = Calendar.getInstance().getTime();
        return isSameDay(date, currentDate);
    }

    /**
     * Same day means equal era, year and day of year in the default calendar and time zone.
     */
    private static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Sums total and usable bytes over every removable path; with null or no paths both stay 0,
     * which makes StorageColorProvider keep its default green.
     */
    public static StorageInfo getStorageInfo(Context context) {
        long totalSpace = 0L;
        long usableSpace = 0L;
        String[] paths = MountsHelper.getRemovablePaths(context);
        if (paths != null && paths.length > 0) {
            for (String path : paths) {
                File dir = new File(path);
                totalSpace += dir.getTotalSpace();
                usableSpace += dir.getUsableSpace();
            }
        }
        StorageInfo storageInfo = new StorageInfo();
        storageInfo.totalBytes = totalSpace;
        storageInfo.usableBytes = usableSpace;
        return storageInfo;
    }

    /**
     * Plain holder for the byte totals filled in by getStorageInfo.
     */
    public static class StorageInfo {
        public long totalBytes;
        public long usableBytes;
    }
}
