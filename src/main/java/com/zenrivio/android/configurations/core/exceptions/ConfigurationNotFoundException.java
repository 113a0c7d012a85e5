package com.zenrivio.android.configurations.core.exceptions;

/**
 * Thrown by a ConfigSource that holds no value for the key asked, so ConfigManager asks the next
 * source.
 */
public class ConfigurationNotFoundException extends Exception {

    public ConfigurationNotFoundException() {
    }
}
