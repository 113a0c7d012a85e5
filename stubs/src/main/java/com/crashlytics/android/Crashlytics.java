package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (com.crashlytics.sdk.android:crashlytics, not served on Maven
 * Central): a kit handed to Fabric that reports nothing.
 */
public class Crashlytics {
    public Crashlytics() {
    }
}
