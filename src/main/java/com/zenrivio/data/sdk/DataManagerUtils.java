/*
 * Static helpers for a data-usage module: network and package queries through Android system
 * services, date strings built with DateFormatUtils, byte counts rendered with binary units and
 * resource-based unit labels, and adding a fragment to an activity's container. The class holds no
 * state, so each method works on its own. The date helpers share layouts: getToday and
 * getCycleDate produce MM/dd/yyyy, toIsoDate turns that into yyyy-MM-dd, and getDateRange takes
 * and returns yyyy-MM-dd strings. The query methods return false or 0 for a null context instead
 * of throwing.
 */
package com.zenrivio.data.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.FragmentTransactionWrapper;
import com.zenrivio.fragment.toolkit.InflatableFragment;
import com.zenrivio.modules.data.res.R;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Data manager utility class.
 *
 */
public class DataManagerUtils {

    private static final String TAG = "DmUtils";

    /**
     * Return mobile network connected status.
     * @param context The context.
     * @return <code>true</code> if connected, and <code>false</code> otherwise.
     */
    public static boolean isMobileConnected(Context context) {
        // Stays false when context is null, so callers get "not connected" rather than an
        // exception.
        boolean mobile = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            mobile = false;
            if (ni != null && ni.isConnected()) {
                mobile = true;
            }
            DebugLog.debug(TAG, "Mobile status: " + mobile);
            // The Wi-Fi state feeds only the debug line below; the returned value depends on the
            // mobile network alone.
            ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean wifi = false;
            if (ni != null && ni.isConnected()) {
                wifi = true;
            }
            DebugLog.debug(TAG, "Wifi status: " + wifi);
        }
        return mobile;
    }

    /**
     * Get a specific package's UID.
     * @param context The context.
     * @param packageName The package name.
     * @return The UID, or 0 if failed.
     */
    public static int getPackageUid(Context context, String packageName) {
        // Stays 0 for a null context, a null PackageManager, a null or empty package name, or any
        // lookup failure such as an unknown package, which the catch below swallows.
        int uid = 0;
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            if (pm != null && !TextUtils.isEmpty(packageName)) {
                try {
                    ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                    uid = info.uid;
                }
                catch (Exception e) {
                    return uid;
                }
            }
        }
        return uid;
    }

    /**
     * Returns if the application has a specified permission
     * @param context The context.
     * @param permissionStr The permission string
     * @param packageName The package's name.
     * @return <code>true</code> if the permission is granted, and <code>false</code> otherwise.
     */
    public static  boolean hasPermission(Context context, String permissionStr, String packageName) {
        boolean hasPermission = false;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // Any result other than PERMISSION_GRANTED, including PERMISSION_DENIED, leaves
                // the answer false.
                if (pm.checkPermission(permissionStr, packageName) == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                }
            }
        }
        return hasPermission;
    }

    /**
     * Get a date following the format and the given day.
     * @param day What is the day.
     * @return The date string
     */
    public static String getCycleDate(int day) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        String sDay;
        // Pads to two digits so the value fits the two-character dd field replaced below, e.g. 7
        // becomes "07".
        if (day >= 10) {
            sDay = String.valueOf(day);
        } else {
            sDay = "0" + day;
        }
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "current day = " + currentDay + ", circle day = " + day);
        }

        StringBuilder sb;
        // If the cycle day has already come this month, today's date is kept and only its day
        // field is swapped, e.g. on the 25th with day 20 the result is this month's 20th.
        if (currentDay >= day) {
            sb = new StringBuilder(DateFormatUtils.format("MM/dd/yyyy", System.currentTimeMillis()).toString());
        } else {
            // Stepping back currentDay + 1 days always lands in the previous month, e.g. on the
            // 5th it goes back 6 days to the 27th of a 28-day February.
            long lastDayOfLastMonth = System.currentTimeMillis() - ((long)currentDay + 1)*DateUtils.DAY_IN_MILLIS;
            sb = new StringBuilder(DateFormatUtils.format("MM/dd/yyyy", lastDayOfLastMonth).toString());

            Calendar cal = Calendar.getInstance(Locale.US);
            cal.setTimeInMillis(lastDayOfLastMonth);
            final int maxDayOfLastMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debug(TAG, "max day last month = " + maxDayOfLastMonth);
            }
            // Clamps a cycle day the previous month lacks, e.g. day 31 after a 28-day February
            // becomes "28"; the maximum is at least 28, so it stays two digits.
            if (maxDayOfLastMonth < day) {
                sDay = String.valueOf(maxDayOfLastMonth);
            }
        }
        // Indexes 3 and 4 are the dd characters of MM/dd/yyyy, so the month and year of the chosen
        // date are kept.
        sb.replace(3, 5, sDay);
        return sb.toString();
    }

    /**
     * Convert the string from date format to ISO date format.
     * @param date The date string.
     * @return The date string with ISO date format.
     */
    public static  String toIsoDate(String date) {
        // Expects MM/dd/yyyy as getToday and getCycleDate produce, e.g. "03/05/yyyy" becomes
        // "yyyy-03-05"; input shorter than 10 characters throws StringIndexOutOfBoundsException.
        String month = date.substring(0, 2);
        String day = date.substring(3, 5);
        String year = date.substring(6, 10);
        String isoDate = year + "-" + month + "-" + day;
        return isoDate;
    }

    /**
     * Get the date range.
     * @param startDate The start date.
     * @param endDate The end date.
     * @return The date range between start date and end date.
     */
    public static String[] getDateRange(String startDate, String endDate) {
        ArrayList<String> result = new ArrayList<String>();
        // The start date is added exactly as passed, while later entries are reformatted, so only
        // later entries are guaranteed zero-padded.
        result.add(startDate);
        // java.sql.Date.valueOf parses yyyy-[m]m-[d]d and throws IllegalArgumentException on other
        // input; if endDate is before startDate the loop never runs and only startDate is
        // returned.
        final long endTime = Date.valueOf(endDate).getTime();
        Calendar cal = Calendar.getInstance();
        cal.setTime(Date.valueOf(startDate));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        // Steps by calendar days in the default time zone, and each day is formatted back to
        // yyyy-MM-dd; inclusive of endDate.
        for (; cal.getTimeInMillis() <= endTime; cal.add(Calendar.DAY_OF_MONTH, 1)) {
            Date d = new Date(cal.getTimeInMillis());
            // java.sql.Date extends java.util.Date, so the Date overload of DateFormatUtils.format
            // is chosen.
            String date = DateFormatUtils.format("yyyy-MM-dd", d).toString();
            result.add(date);
        }

        int count = result.size();
        String[] array = result.toArray(new String[count]);
        return array;
    }

    /**
     * Get today.
     * @return Today's date.
     */
    public static String getToday() {
        // Same MM/dd/yyyy layout that toIsoDate parses and getCycleDate edits.
        return DateFormatUtils.format("MM/dd/yyyy", System.currentTimeMillis()).toString();
    }

    /**
     * Formats a byte count with the largest fitting binary unit plus a fraction (0 to 1) shown as
     * a whole percent, e.g. quota 1536 and percent 0.256 give "1.5 KB / 26%" with the KB label
     * from resources.
     */
    public static String formatUsageWithPercent(Context context, double quota, float percent) {
        if (quota < 0) {
            quota = 0;
        }
        if (percent < 0) {
            percent = 0;
        }
        final int GB = 1024 * 1024 *1024;
        final int MB = 1024 * 1024;
        final int KB = 1024;

        StringBuilder sb = new StringBuilder();
        // "0.##" keeps at most two decimals and drops trailing zeros; US symbols force a dot as
        // the decimal separator whatever the device locale.
        DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        // Comparisons are strict, so exactly 1024 bytes is shown as "1024" in bytes rather than
        // "1" in KB.
        if (quota > GB) {
            sb.append(df.format(quota / (double)GB)).append(" " + context.getString(R.string.dm_unit_GB));
        } else if (quota > MB) {
            sb.append(df.format(quota / (double)MB)).append(" " + context.getString(R.string.dm_unit_MB));
        } else if (quota > KB) {
            sb.append(df.format(quota / (double)KB)).append(" " + context.getString(R.string.dm_unit_KB));
        } else {
            sb.append(df.format(quota)).append(" " + context.getString(R.string.dm_unit_B));
        }
        // Adding 0.5 before the int cast rounds to nearest for non-negative values, e.g. 0.256 *
        // 100 + 0.5 = 26.1 gives 26.
        int percentInt = (int)(percent*100 + 0.5);
        String percentStr = String.valueOf(percentInt);
        StringBuilder result = new StringBuilder();
        result.append(sb).append(" / ").append(percentStr).append("%");
        return result.toString();
    }

    /**
     * Same unit selection and two-decimal formatting as formatUsageWithPercent, without the
     * percent part.
     */
    public static String formatUsage(Context context, double quota) {
        if (quota < 0) {
            quota = 0;
        }
        final int GB = 1024 * 1024 *1024;
        final int MB = 1024 * 1024;
        final int KB = 1024;

        StringBuilder sb = new StringBuilder();
        DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
        if (quota > GB) {
            sb.append(df.format(quota / (double)GB)).append(" " + context.getString(R.string.dm_unit_GB));
        } else if (quota > MB) {
            sb.append(df.format(quota / (double)MB)).append(" " + context.getString(R.string.dm_unit_MB));
        } else if (quota > KB) {
            sb.append(df.format(quota / (double)KB)).append(" " + context.getString(R.string.dm_unit_KB));
        } else {
            sb.append(df.format(quota)).append(" " + context.getString(R.string.dm_unit_B));
        }
        return sb.toString();
    }

    /**
     * Like formatUsage but truncates toward zero through the int cast, e.g. 1.9 GB of bytes gives
     * "1 GB".
     */
    public static String formatUsageInteger(Context context, double quota) {
        if (quota < 0) {
            quota = 0;
        }
        final int GB = 1024 * 1024 *1024;
        final int MB = 1024 * 1024;
        final int KB = 1024;

        StringBuilder sb = new StringBuilder();
        if (quota > GB) {
            sb.append(String.valueOf((int)(quota / (double)GB))).append(" " + context.getString(R.string.dm_unit_GB));
        } else if (quota > MB) {
            sb.append(String.valueOf((int)(quota / (double)MB))).append(" " + context.getString(R.string.dm_unit_MB));
        } else if (quota > KB) {
            sb.append(String.valueOf((int)(quota / (double)KB))).append(" " + context.getString(R.string.dm_unit_KB));
        } else {
            sb.append(String.valueOf((int)quota)).append(" " + context.getString(R.string.dm_unit_B));
        }
        return sb.toString();
    }

    /**
     * Start a fragment in the given container of a FragmentExActivity.
     * @param context	    The context.
     * @param className     The className of fragment.
     * @param contentId	    The contentId of which ViewGroup the fragment is based on.
     * @param tag           The tag of fragment.
     * @param backstack     The backstack name.
     * @param args	    The arguments.
     * @return The start status.
     */
    public static boolean startFragment(Context context, String className,
            int contentId, String tag, String backstack, Bundle args) {
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, "startFragment : " + className + " :" + contentId + " :" + tag);
        }
        try {
            if (className != null) {
                // Instantiates by class name; a class that is not a FragmentEx throws
                // ClassCastException, caught below, so false is returned.
                FragmentEx fragment = (FragmentEx) FragmentEx.instantiate(context, className);
                if (fragment instanceof InflatableFragment) {
                    ((InflatableFragment)fragment).onInflateAttributes((Activity)context, null, null);
                } else if (DebugLog.isLoggable(TAG, Log.WARN)) {
                    DebugLog.warn(TAG,
                            "Instantiating an non-CapabilityInflatable fragment - " + className);
                }
                if (args != null) {
                    fragment.setArguments(args);
                }
                // The context must be a FragmentExActivity; any other context fails the cast and
                // ends in the catch.
                FragmentManagerWrapper fman = ((FragmentExActivity) context).supportFragmentManagerWrapper();

                FragmentHolder oldFragment = null;
                // With a tag, the fragment to hide is looked up by that tag; without one, whatever
                // fragment currently occupies contentId is hidden.
                if (tag != null) {
                    oldFragment = fman.findFragmentByTag(tag);
                } else {
                    oldFragment = fman.findFragmentById(contentId);
                }
                FragmentTransactionWrapper trans = fman.beginTransaction();
                if (oldFragment != null) {
                    // Hiding rather than removing keeps the previous fragment alive behind the new
                    // one.
                    trans.hide(oldFragment.getWrapped());
                }
                trans.add(contentId, fragment, tag);
                if (backstack != null) {
                    trans.addToBackStack(backstack);
                }
                trans.commit();
                // Runs the committed transaction immediately, so the fragment is attached before
                // true is returned.
                fman.executePendingTransactions();
                return true;
            }
        } catch (Exception e) {
            if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
                DebugLog.debugThrowable(TAG, "startFragment(" + className + ")", e);
            }
        }
        // Reached for a null className or any exception during instantiation or the transaction.
        return false;
    }

}
