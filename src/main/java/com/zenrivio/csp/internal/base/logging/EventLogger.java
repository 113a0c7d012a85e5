package com.zenrivio.csp.internal.base.logging;

import android.content.Context;

import com.zenrivio.debug.DebugLog;

/**
 * Logs the csp events worth keeping (enrollment, discovery, scheduler runs) through
 * {@link DebugLog}: plain lines, lines with an event id, and lines with a flag. A flagged line is
 * marked with the thread the scheduler set through {@link #setThreadId(long)} when it comes from
 * that thread.
 */
public final class EventLogger {
    private static EventLogger instance;
    private volatile long threadId = -1;

    private EventLogger() {
    }

    public static synchronized EventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public void log(String tag, String message) {
        DebugLog.info(tag, message);
    }

    public void logEvent(String tag, String message, int eventId) {
        DebugLog.info(tag, "[" + eventId + "] " + message);
    }

    public void logWithFlag(String tag, String message, int flag) {
        boolean scheduler = Thread.currentThread().getId() == threadId;
        DebugLog.warn(tag, "[flag " + flag + (scheduler ? ", scheduler" : "") + "] " + message);
    }
}
