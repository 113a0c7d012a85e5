package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (shipped obfuscated as "d"): a sent hit is kept in
 * {@link #hits}, oldest first, and goes nowhere.
 */
public class d {
    public final String trackingId;
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private boolean exceptionReporting;
    private double sampleRate = 100;
    private long sessionTimeout;

    d(String trackingId) {
        this.trackingId = trackingId;
    }

    /** send */
    public synchronized void a(Map<String, String> hit) {
        hits.add(new HashMap<String, String>(hit));
    }

    /** enableExceptionReporting */
    public void a(boolean enabled) {
        exceptionReporting = enabled;
    }

    /** setSampleRate */
    public void a(double percent) {
        sampleRate = percent;
    }

    /** setSessionTimeout */
    public void a(long seconds) {
        sessionTimeout = seconds;
    }
}
