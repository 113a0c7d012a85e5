package com.zenrivio.schedule;

import android.content.Context;

/**
 * Fires every mInterval milliseconds, counted from the previous fire time.
 */
public class IntervalTrigger implements ScheduleTrigger {
    private static final long serialVersionUID = 5391753290967079224L;

    protected final long mInterval;

    public IntervalTrigger(long interval) {
        mInterval = interval;
    }

    @Override
    public long nextTriggerTime(Context context, long startTime, long previousFireTime) {
        long next = previousFireTime;

        if (startTime < previousFireTime) {
            // rewind by the number of intervals past the start time
            long skips = (next - startTime) / mInterval + 1;
            next -= mInterval * skips;

            // a trigger less than 15 seconds before the start time is returned as is
            if (startTime - next < 15 * 1000) {
                return next;
            }
        }

        next += mInterval;

        return next;
    }

    @Override
    public String toString() {
        return (new StringBuilder(128)).append("IntervalTrigger { ").append("mInterval = ")
                .append(mInterval).append(" }").toString();
    }

}
