package com.elmetor.analytics.framework.configuration;

import java.util.List;

/**
 * A node of the analytics configuration: values, lists of values and nested nodes by key; null
 * when the key is absent or of another kind.
 */
public interface IConfiguration {
    String getValue(String key);

    List<String> getValues(String key);

    IConfiguration getConfiguration(String key);

    List<IConfiguration> getConfigurations(String key);
}
