package com.elmetor.analytics.api.trackers;

import com.elmetor.analytics.api.Keys;

/**
 * Tracks an exception: its detail and whether it crashed the app.
 */
public class ExceptionTracker extends AnalyticsTracker {

    public ExceptionTracker(String identifier) {
        super(AnalyticsTrackerType.EXCEPTION, identifier);
    }

    public ExceptionTracker detail(String value) {
        add(Keys.Exception.DETAIL.value, value);
        return this;
    }

    public ExceptionTracker crash(boolean value) {
        add(Keys.Exception.CRASH.value, String.valueOf(value));
        return this;
    }
}
