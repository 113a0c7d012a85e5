package com.zenrivio.csp.internal.base.logging;

import android.os.SystemClock;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

/**
 * Times a task: {@link #startTiming(Object)} hands out the start time as the id, and
 * {@link #stopTiming(Object, long)} logs how long the task ran.
 */
public final class TaskTimer {
    private static final String TAG = "TimingTracker";

    private TaskTimer() {
    }

    public static long startTiming(Object task) {
        return SystemClock.elapsedRealtime();
    }

    public static void stopTiming(Object task, long id) {
        if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
            DebugLog.debug(TAG, task + " took " + (SystemClock.elapsedRealtime() - id) + " ms");
        }
    }
}
