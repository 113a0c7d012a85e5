/*
 * Process-wide singleton that maps FORCESTOPVIEW_ID constants to arbitrary objects, keyed by each
 * constant's ordinal in a SparseArray. putValue replaces any earlier value for the same id, and
 * getValue returns null for ids never stored or removed.
 */
package com.elmetor.battery.accessibilityimpl.ui;

import android.util.SparseArray;

import com.elmetor.accessibility.battery.Constants;

public class ForceStopViewStore {
    private static ForceStopViewStore instance = new ForceStopViewStore();
    SparseArray<Object> values = new SparseArray<Object>();

    private ForceStopViewStore() {
    }

    public static ForceStopViewStore getInstance() {
        return instance;
    }

    public void putValue(Constants.FORCESTOPVIEW_ID id, Object value) {
        values.put(id.ordinal(), value);
    }

    public Object getValue(Constants.FORCESTOPVIEW_ID id) {
        return values.get(id.ordinal());
    }

    public void removeValue(Constants.FORCESTOPVIEW_ID id) {
        values.remove(id.ordinal());
    }


}
