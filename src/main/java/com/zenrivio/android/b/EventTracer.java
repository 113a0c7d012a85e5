package com.zenrivio.android.b;

import android.os.SystemClock;

/**
 * The class to trace the events on the Android platform. Stores
 * information regarding the events occurring during the duration
 * of the application. Provides the static public methods useful
 * for use in tracking the events.
 */

public final class EventTracer {
    /**
     * Tracing is off while this is null; volatile so every thread sees the same repository.
     */
    private static volatile EventRepository repository = null;

    public interface TraceEvent {
        public String getType();

        public String getComponent();

        public String getTag();

        public String getKey();
    }

    public static boolean isEnabled() {
        // Tracing is enabled exactly when a repository is set.
        return null != repository;
    }

    /**
     * Records the start of the given event.
     * @param traceEvent For which the event needs to be tracked.
     */
    public static void beginEvent(TraceEvent traceEvent) {
        // Read once into a local so a concurrent change cannot make the check and the call see
        // different values.
        EventRepository repo = repository;
        if (repo != null) {
            // Wall clock, elapsed and uptime are all taken so the dump can compare time asleep
            // with time awake.
            repo.recordStart(traceEvent, System.currentTimeMillis(),
                    SystemClock.elapsedRealtime(), SystemClock.uptimeMillis());
        }
    }

    public static void endEvent(String str) {
        EventRepository repo = repository;
        if (repo != null) {
            // The key must match getKey() of the started event, or the end is ignored.
            repo.recordEnd(str, SystemClock.elapsedRealtime(), SystemClock.uptimeMillis());
        }
    }
}
