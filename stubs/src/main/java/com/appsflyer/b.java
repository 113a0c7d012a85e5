package com.appsflyer;

/**
 * Stand-in for the AppsFlyer SDK's obfuscated properties holder "b": a() is the instance,
 * a(boolean) switches tracking on or off. Nothing is sent either way.
 */
public final class b {
    private static final b INSTANCE = new b();
    private boolean tracking;

    private b() {
    }

    public static b a() {
        return INSTANCE;
    }

    public void a(boolean enabled) {
        tracking = enabled;
    }

    public boolean isTracking() {
        return tracking;
    }
}
