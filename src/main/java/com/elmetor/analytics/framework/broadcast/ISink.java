package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * Broadcasts trackingItems and userAttributes to Tracker
 */
public interface ISink {
    /**
     * Returns whether the item was accepted. A false result or an exception makes the broadcasters
     * report failure.
     */
    boolean send(ITrackingItem trackingItem);
    boolean userAttribute(Map<String, String> trackingItem);
    String getName();
}
