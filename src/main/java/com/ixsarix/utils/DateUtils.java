/*
 * Counts whole days since a millisecond timestamp, truncated: 36 hours ago gives 1.
 */
package com.ixsarix.utils;

import java.util.Calendar;

public class DateUtils {
    public static int daysSince(long compareTime) {
        return (int) ((Calendar.getInstance().getTimeInMillis() - compareTime) / 86400000L);
    }
}
