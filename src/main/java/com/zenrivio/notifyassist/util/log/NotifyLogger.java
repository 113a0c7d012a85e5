package com.zenrivio.notifyassist.util.log;

import android.content.Context;

public class NotifyLogger {

    private static final String TAG = NotifyLogger.class.getSimpleName();

    /**
     * Does nothing.
     *
     * @param ctx
     * @param tag
     * @param msg
     */
    public static void logMessage(Context ctx, String tag, String msg) {
    }
}
