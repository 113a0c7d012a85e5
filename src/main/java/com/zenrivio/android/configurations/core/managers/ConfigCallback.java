package com.zenrivio.android.configurations.core.managers;

/**
 * Used to get notified when configurations are in effect.
 */
public interface ConfigCallback {

    /**
     * Runs once per registration, on the registering thread if already ready, otherwise on the
     * polling thread.
     */
    void onConfigReady();
}
