package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * One tracked hit: its name-value data.
 */
public interface ITrackingItem {
    Map<String, String> getData();
}
