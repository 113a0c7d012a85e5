package com.elmetor.analytics.api.trackers;

/**
 * Tracks a screen view; the identifier names the screen.
 */
public class ScreenTracker extends AnalyticsTracker {

    public ScreenTracker(String identifier) {
        super(AnalyticsTrackerType.SCREEN, identifier);
        screen(identifier);
    }
}
