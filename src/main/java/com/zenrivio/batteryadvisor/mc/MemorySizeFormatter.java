/*
 * Formats a size with a KB, GB or MB string resource pattern chosen by its value.
 */
package com.zenrivio.batteryadvisor.mc;

import android.content.Context;

import com.zenrivio.batteryoptimizer.R;

public class MemorySizeFormatter {

    public static String formatSize(Context context, long sizeMB) {
        String des;

        if (sizeMB == 0) {
            des = String.format(context.getResources().getString(R.string.unit_kb_with_size), sizeMB);
        } else if (sizeMB >= 1024) {
            // Integer division truncates: 1536 gives 1, and 1023 stays in the MB branch.
            des = String.format(context.getResources().getString(R.string.unit_gb_with_size), sizeMB / 1024);
        } else {
            des = String.format(context.getResources().getString(R.string.unit_mb_with_size), sizeMB);
        }

        return des;
    }
}
