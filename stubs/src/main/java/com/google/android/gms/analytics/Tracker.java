package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: a sent hit is kept in {@link #hits}, oldest first, and
 * goes nowhere.
 */
public class Tracker {
    public final String trackingId;
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private boolean exceptionReporting;
    private double sampleRate = 100;
    private long sessionTimeout;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> hit) {
        hits.add(new HashMap<String, String>(hit));
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void setSampleRate(double percent) {
        sampleRate = percent;
    }

    public void setSessionTimeout(long seconds) {
        sessionTimeout = seconds;
    }
}
