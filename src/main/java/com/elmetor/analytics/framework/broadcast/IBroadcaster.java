package com.elmetor.analytics.framework.broadcast;

/**
 * Hands a tracked hit to every sink; true when all of them took it.
 */
public interface IBroadcaster {
    boolean broadcast(ITrackingItem trackingItem);
}
