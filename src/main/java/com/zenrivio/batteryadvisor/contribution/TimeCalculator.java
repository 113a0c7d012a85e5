package com.zenrivio.batteryadvisor.contribution;

import java.util.Map;
import java.util.Vector;

/**
 * Base for the remaining-time estimators. Times are in milliseconds, and start/stop attach and
 * detach the sources of change.
 */
public abstract class TimeCalculator {
    public interface Listener {
        public void onTimeChanged(long mseconds);
    };

    /**
     * A Vector, so adds and removes from other threads are synchronized.
     */
    Vector<Listener> listeners = new Vector<Listener>();

    /**
     * Add a listener to this {@link TimeCalculator}
     * @param listener What kind of {@link Listener} you want to add.
     */
    public void addListener(final Listener listener) {
        // Null and duplicate listeners are ignored, so each one is notified once.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener from this {@link TimeCalculator}
     * @param listener What kind of {@link Listener} you want to remove.
     */
    public void removeListener(final Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Estimate remaining time
     * @param items All changed items and their value by {@link Map}.
     * @return remaining time in MILLISECOND.
     */
    public abstract long estimateTime(final Map<String, Object> items);

    /**
     * Calculate remaining time
     * @return remaining time in MILLISECOND.
     */
    public abstract long calculateTime();

    /**
     * Start TimeCalculator, and receive broadcast{s}.
     */
    public abstract void start();

    /**
     * Stop TimeCalculator, and stop receiving broadcast{s}.
     */
    public abstract void stop();
}
