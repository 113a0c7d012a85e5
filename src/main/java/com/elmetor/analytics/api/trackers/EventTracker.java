/*
 * Builder for an EVENT hit. Each setter stores one field under its Keys.Event name through add and
 * returns this, so calls chain, as in new EventTracker(id).category(c).action(a).value(3).
 */
package com.elmetor.analytics.api.trackers;

import com.elmetor.analytics.api.Keys;

/**
 * Tracks an event: its category, action, label and value.
 */
public class EventTracker extends AnalyticsTracker {

    public EventTracker(String identifier) {
        super(AnalyticsTrackerType.EVENT, identifier);
    }

    public EventTracker category(String value) {
        add(Keys.Event.CATEGORY.value, value);
        return this;
    }

    public EventTracker action(String value) {
        add(Keys.Event.ACTION.value, value);
        return this;
    }

    public EventTracker label(String value) {
        add(Keys.Event.LABEL.value, value);
        return this;
    }

    public EventTracker value(long value) {
        // The long is stored as decimal text, so 3 becomes "3", because add takes strings.
        add(Keys.Event.VALUE.value, String.valueOf(value));
        return this;
    }
}
