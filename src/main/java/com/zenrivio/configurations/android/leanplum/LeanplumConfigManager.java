/*
 * Reads configuration values through Leanplum's key-path lookup and converts them to strings,
 * longs, booleans or doubles. initConfig only stores the context. syncConfig registers a
 * start-response callback that shows a short toast with the result and then sets isSynchCompleted,
 * so initConfig must come first for the toast to have a context. Each getter throws
 * ConfigurationNotFoundException when the lookup returns null.
 */
package com.zenrivio.configurations.android.leanplum;

import android.content.Context;
import android.widget.Toast;

import com.leanplum.Leanplum;
import com.leanplum.callbacks.StartCallback;
import com.zenrivio.android.configurations.core.managers.ConfigurationProvider;
import com.zenrivio.android.configurations.core.exceptions.ConfigurationNotFoundException;

import lombok.SneakyThrows;

@SuppressWarnings("unchecked")
public class LeanplumConfigManager extends ConfigurationProvider {
    private Context mContext;
    private boolean isSynchCompleted;

    @Override
    public void initConfig(Context context) {
        mContext = context;
    }

    @Override
    public void syncConfig() {
        Leanplum.addStartResponseHandler(getStartCallback());
    }

    public StartCallback getStartCallback() {
        return new StartCallback() {
            public void onResponse(boolean success) {
                Toast.makeText(mContext, "LeanplumConfigManager Sync status: " + success, Toast.LENGTH_SHORT).show();
                // Set even when success is false, so it marks that a response arrived, not that
                // the sync succeeded.
                isSynchCompleted =  true;
            }
        };
    }

    @Override
    public boolean isSynchCompleted() {
        return isSynchCompleted;
    }

    @Override
    public String getString(String key) throws ConfigurationNotFoundException {
        Object config = getValueForKeyPath(key);
        if (config == null) {
            throw new ConfigurationNotFoundException();
        } else {
            // Any non-null value passes, including numbers or booleans, converted with
            // String.valueOf.
            return String.valueOf(config);
        }
    }

    /**
     * All four getters read through this single lookup.
     */
    public Object getValueForKeyPath(String key) {
        return Leanplum.<Object>objectForKeyPath(key);
    }

    @Override
    @SneakyThrows
    public long getLong(String key) {
        Object config = getValueForKeyPath(key);
        if (config == null) {
            throw new ConfigurationNotFoundException();
        } else {
            return Long.valueOf(config.toString());
        }
    }

    @Override
    @SneakyThrows
    public boolean getBoolean(String key){
        Object config = getValueForKeyPath(key);
        if (config == null) {
            throw new ConfigurationNotFoundException();
        } else {
            // Boolean.valueOf matches "true" ignoring case. Any other text, such as "yes" or "1",
            // yields false rather than an error.
            return Boolean.valueOf(config.toString());
        }
    }

    @SneakyThrows
    public double getDouble(String key){
        Object config = getValueForKeyPath(key);
        if (config == null) {
            throw new ConfigurationNotFoundException();
        } else {
            // Integer text also parses: "3" gives 3.0. Non-numeric text throws
            // NumberFormatException.
            return Double.valueOf(config.toString());
        }
    }
}
