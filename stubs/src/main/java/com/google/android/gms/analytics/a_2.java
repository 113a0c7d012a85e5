package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' GoogleAnalytics (shipped obfuscated as "a", kept here as "a_2"):
 * nothing is dispatched. It keeps its settings and one tracker a tracking id, whose hits the
 * tracker keeps.
 */
public class a_2 {
    private static a_2 instance;
    private final Map<String, d> trackers = new HashMap<String, d>();
    private int dispatchPeriod;
    private boolean dryRun;
    private boolean appOptOut;

    private a_2() {
    }

    /** getInstance */
    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** setLocalDispatchPeriod */
    public void a(int seconds) {
        dispatchPeriod = seconds;
    }

    /** setDryRun */
    public void a(boolean value) {
        dryRun = value;
    }

    /** setAppOptOut */
    public void b(boolean value) {
        appOptOut = value;
    }

    /** newTracker: the tracker of this tracking id */
    public synchronized d a(String trackingId) {
        d tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new d(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
