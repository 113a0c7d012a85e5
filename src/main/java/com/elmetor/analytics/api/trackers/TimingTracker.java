/*
 * Builder for a TIMING hit. Each setter stores one field under its Keys.Timing name through add
 * and returns this, so the calls chain, as in new TimingTracker(id).category(c).time(1500).
 */
package com.elmetor.analytics.api.trackers;

import com.elmetor.analytics.api.Keys;

/**
 * Tracks how long something took: category, variable, label and the time in milliseconds.
 */
public class TimingTracker extends AnalyticsTracker {

    public TimingTracker(String identifier) {
        super(AnalyticsTrackerType.TIMING, identifier);
    }

    public TimingTracker category(String value) {
        add(Keys.Timing.TIMING_CATEGORY.value, value);
        return this;
    }

    public TimingTracker variable(String value) {
        add(Keys.Timing.TIMING_VARIABLE.value, value);
        return this;
    }

    public TimingTracker label(String value) {
        add(Keys.Timing.TIMING_LABEL.value, value);
        return this;
    }

    public TimingTracker time(long millis) {
        // Milliseconds are stored as decimal text with no unit conversion, so 1500 becomes "1500".
        add(Keys.Timing.TIMING_TIME.value, String.valueOf(millis));
        return this;
    }
}
