/*
 * Contract for one prioritised configuration source: initialised with a context, synced on
 * request, and queried by typed getters that throw ConfigurationNotFoundException for keys it
 * lacks.
 */
package com.zenrivio.android.configurations.core.managers;

import android.content.Context;

import com.zenrivio.android.configurations.core.exceptions.ConfigurationNotFoundException;

public interface ConfigSource {

    void initConfig(Context context);
    void syncConfig();

    boolean getBoolean(String key) throws ConfigurationNotFoundException;
    String getString(String key) throws ConfigurationNotFoundException;
    long getLong(String key) throws ConfigurationNotFoundException;
    boolean isSynchCompleted();
}
