package com.elmetor.analytics.framework.configuration;

/**
 * Supplies the root of the analytics configuration.
 */
public interface IConfigurationManager {
    IConfiguration getConfiguration();
}
