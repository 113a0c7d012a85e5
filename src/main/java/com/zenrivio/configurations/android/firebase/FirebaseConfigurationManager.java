/*
 * Adapts Firebase Remote Config to the ConfigurationProvider contract: initConfig obtains the
 * shared FirebaseRemoteConfig, applies settings and registers one default, syncConfig fetches
 * remote values in the background and activates them, and the typed getters read the active
 * values. syncConfig and the getters all read mFirebaseRemoteConfig, which only initConfig sets,
 * so initConfig must run first or they throw NullPointerException. A key with no match makes the
 * getters throw ConfigurationNotFoundException.
 */
package com.zenrivio.configurations.android.firebase;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenrivio.android.configurations.core.managers.ConfigurationProvider;
import com.zenrivio.android.configurations.core.exceptions.ConfigurationNotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FirebaseConfigurationManager extends ConfigurationProvider { 
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseRemoteConfigSettings mFirebaseRemoteConfigSettings;
    private static final String FIREBASE_REMOTE_CONFIG_STATE = "firebase_remote_config_state";    
    /**
     * Passed to fetch as the cache expiration in seconds; it starts at 0 and the code only ever
     * sets it to 0.
     */
    private long CACHE_EXPIRE_TIME = 0;
    private Context mContext;
    /**
     * Becomes true once any fetch finishes, whether or not it succeeded, so it signals completion
     * rather than newly activated values.
     */
    private boolean isSynchCompleted;

    @Override
    public boolean isSynchCompleted() {
        return isSynchCompleted; 
    }

    /**
     * The instance and settings are created only when absent, so a repeated initConfig keeps them
     * and just replaces mContext and reapplies settings and defaults.
     */
    private void initVariable(Context context) {
        mContext = context;
        if (mFirebaseRemoteConfig == null) {
            // Obtained through the public factory methods, so an override of getFirebaseInstance
            // or getFirebaseRemoteConfigSettings changes what is used here.
            mFirebaseRemoteConfig = getFirebaseInstance();
        }
        if (mFirebaseRemoteConfigSettings == null) {
            mFirebaseRemoteConfigSettings = getFirebaseRemoteConfigSettings();
        }
        mFirebaseRemoteConfig.setConfigSettings(mFirebaseRemoteConfigSettings);
        Map<String, Object> remoteConfigDefaults = new HashMap<String, Object>();
        // Only this key gets a default value, false.
        remoteConfigDefaults.put(FIREBASE_REMOTE_CONFIG_STATE, false);
        mFirebaseRemoteConfig.setDefaults(remoteConfigDefaults);
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            CACHE_EXPIRE_TIME = 0;
        }
    }

    public FirebaseRemoteConfigSettings getFirebaseRemoteConfigSettings() {
        // Developer mode is turned off in the settings built here.
        return new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
    }

    public FirebaseRemoteConfig getFirebaseInstance() {
        return FirebaseRemoteConfig.getInstance();
    }

    @Override
    public void initConfig(Context context) {
        this.initVariable(context);
    }

    @Override
    public void syncConfig() {
        // Runs asynchronously; the listener fires later, when the fetch task completes.
        mFirebaseRemoteConfig.fetch(CACHE_EXPIRE_TIME).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                isSynchCompleted = true;
                if (task.isSuccessful()) {
                    // Activation happens only after a successful fetch, so a failed fetch leaves
                    // the previously active values in place.
                    mFirebaseRemoteConfig.activateFetched();
                }
            }
        });
    }

    @Override
    public String getString(String key) throws ConfigurationNotFoundException {
        // Existence is a prefix match: asking for "time" passes the check when only "timeout"
        // exists, and the value for "time" itself is then returned.
        Set<String> set = mFirebaseRemoteConfig.getKeysByPrefix(key);
        if (set == null || set.size() == 0) {
            throw new ConfigurationNotFoundException();
        } else {
            return mFirebaseRemoteConfig.getString(key);
        }
    }

    @Override
    public long getLong(String key) throws ConfigurationNotFoundException {
        // Same prefix existence check as getString.
        Set<String> set = mFirebaseRemoteConfig.getKeysByPrefix(key);
        if (set == null || set.size() == 0) {
            throw new ConfigurationNotFoundException();
        } else {
            return mFirebaseRemoteConfig.getLong(key);
        }
    }

    @Override
    public boolean getBoolean(String key) throws ConfigurationNotFoundException {
        // Same prefix existence check as getString.
        Set<String> set = mFirebaseRemoteConfig.getKeysByPrefix(key);
        if (set == null || set.size() == 0) {
            throw new ConfigurationNotFoundException();
        } else {
            return mFirebaseRemoteConfig.getBoolean(key);
        }
    }

    public double getDouble(String key) throws ConfigurationNotFoundException {
        // Same prefix existence check as getString.
        Set<String> set = mFirebaseRemoteConfig.getKeysByPrefix(key);
        if (set == null || set.size() == 0) {
            throw new ConfigurationNotFoundException();
        } else {
            return mFirebaseRemoteConfig.getDouble(key);
        }
    }

}
