/*
 * Turns byte counts into localized size strings with a chosen number of decimals, and turns a part
 * of a total into a whole percentage clamped for display.
 */
package com.zenrivio.sc.utils;

import android.content.Context;

import com.zenrivio.resources.storageclean.R;

public class SizeFormatter {
    public static String formatSize(Context context, long sizeBytes, int decimals) {
        // Builds a pattern such as "%.2f" from decimals; a negative count becomes 0.
        StringBuilder format = new StringBuilder();
        format.append("%.");
        format.append((decimals < 0)? 0: decimals);
        format.append("f");

        int unit = R.string.unit_byte;
        double value = sizeBytes * 1.0;
        // Comparisons are strict, so exactly 1024 bytes stays in bytes and 1048576 bytes shows as
        // 1024 KB; 1536 bytes with 1 decimal gives 1.5 KB.
        if (sizeBytes > 1024L * 1024L * 1024L) {
            unit = R.string.unit_gb;
            value = sizeBytes * 1.0 / (1024L * 1024L * 1024L);
        } else if (sizeBytes > 1024L * 1024L) {
            unit = R.string.unit_mb;
            value = sizeBytes * 1.0 / (1024L * 1024L);
        } else if (sizeBytes > 1024L) {
            unit = R.string.unit_kb;
            value = sizeBytes * 1.0 / 1024;
        }

        String sizeStr = "";
        try {
            if (context != null) {
                // The unit resource is itself a format string that takes the already-formatted
                // number; a null context or any formatting exception leaves the empty string.
                sizeStr = String.format(context.getString(unit), String.format(format.toString(), value));
            }
        } catch (Exception e) {
        }
        return sizeStr;
    }

    /**
     * Returns 0 for zero size and 100 only on exact equality; any other ratio is truncated and
     * clamped to 1..99, so 1 of 1000 gives 1, 995 of 1000 gives 99, and 2000 of 1000 also gives
     * 99.
     */
    public static int toPercent(long size, long total) {
        int retval = 0;
        if (size == 0L) {
            retval = 0;
        } else if (size == total) {
            retval = 100;

        } else {
            retval = (int) ((((float)size / total) * 100));
            if (retval <= 0) {
                retval = 1;
            } else if (retval >= 99) {
                retval = 99;
            }
        }
        return retval;
    }
}
