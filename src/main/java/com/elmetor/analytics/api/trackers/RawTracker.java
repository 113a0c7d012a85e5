package com.elmetor.analytics.api.trackers;

import com.elmetor.analytics.framework.Tracker;

/**
 * A hit of plain name-value data, such as a campaign URL.
 */
public class RawTracker extends Tracker {

    @Override
    public RawTracker add(String key, String value) {
        super.add(key, value);
        return this;
    }
}
