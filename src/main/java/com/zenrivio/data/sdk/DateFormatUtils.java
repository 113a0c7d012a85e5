/*
 * Formats a millisecond time or a Date with a SimpleDateFormat pattern in US locale and the
 * default time zone, creating a new formatter on each call.
 */
package com.zenrivio.data.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    public static CharSequence format(CharSequence pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern.toString(), Locale.US);
        return format.format(new Date(time));
    }
    
    public static CharSequence format(CharSequence pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern.toString(), Locale.US);
        return format.format(date);
    }

}
