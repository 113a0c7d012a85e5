package com.elmetor.analytics.framework.broadcast;

import java.util.List;

/**
 * The sinks built from the configuration.
 */
public interface ISinkManager {
    List<ISink> getSinks();
}
