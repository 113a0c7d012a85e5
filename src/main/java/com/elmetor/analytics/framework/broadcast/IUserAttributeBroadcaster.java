package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * Hands user attributes to every sink; true when all of them took them.
 */
public interface IUserAttributeBroadcaster {
    boolean broadcast(Map<String, String> userAttribute);
}
