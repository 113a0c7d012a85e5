package com.zenrivio.wsstorage;

/**
 * This is the interface which help to register for callback for updates on configuration changes.
 */
public interface ConfigChangeListener {
    /**
     * Callback to notify the configuration changes
     */
    void onValueChanged(String configId, String configValue);
}
