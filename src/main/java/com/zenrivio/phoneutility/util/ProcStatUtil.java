package com.zenrivio.phoneutility.util;

/**
 * The format that android.os.Process.readProcFile is given to read /proc/&lt;pid&gt;/stat: every
 * field ends at a space, the second (the name) is in parentheses, and the 14th and 15th (utime and
 * stime, in clock ticks) are written out as longs, in that order.
 */
public final class ProcStatUtil {
    // The values of Process.PROC_SPACE_TERM, PROC_PARENS and PROC_OUT_LONG.
    private static final int SPACE_TERM = ' ';
    private static final int PARENS = 0x200;
    private static final int OUT_LONG = 0x2000;

    public static final int[] statFields = {
            SPACE_TERM, SPACE_TERM | PARENS, SPACE_TERM, SPACE_TERM, SPACE_TERM, SPACE_TERM, SPACE_TERM,
            SPACE_TERM, SPACE_TERM, SPACE_TERM, SPACE_TERM, SPACE_TERM, SPACE_TERM,
            SPACE_TERM | OUT_LONG, SPACE_TERM | OUT_LONG };

    private ProcStatUtil() {
    }
}
