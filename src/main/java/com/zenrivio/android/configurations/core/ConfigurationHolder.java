package com.zenrivio.android.configurations.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zenrivio.android.configurations.core.managers.ConfigCallback;
import com.zenrivio.android.configurations.core.managers.ConfigRepository;
import com.zenrivio.android.configurations.core.managers.PreferenceStore;

/**
 * Process-wide static entry point for the configuration subsystem. setAppContext() must be called
 * before init(), because init() reads the context with no null check.
 */
public class ConfigurationHolder {

    private static Context appContext;
    @SuppressLint("StaticFieldLeak")
    private static ConfigRepository repository;
    private static PreferenceStore preferences;
    private static String configJson;

    /**
     * Sets the configuration JSON file name. Should be called before init method.
     *
     * When the app is ready to start the configuration subsystem, the specified asset file
     * name will be loaded, which basically holds all default configuration.
     *
     * @param json The JSON file name in the assets folder
     */
    public static void setConfigJson(String json) {
        configJson = json;
    }

    public static String getConfigJson() {
        return configJson;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context applicationContext) {
        appContext = applicationContext;
    }

    /**
     * Initialize the subsystems, including managers and data repository. Should be called after
     * calling setAppContext()
     */
    public static void init() {
        // The store must exist before createRepository() runs, because the ConfigRepository
        // constructor reads it from this holder.
        preferences = new PreferenceStore(appContext.getApplicationContext());
        repository = createRepository();
        if (repository != null){
            repository.init(appContext.getApplicationContext());
        }
    }

    public static ConfigRepository getRepository() {
        return repository;
    }

    /**
     * init() skips repository initialization when this returns null.
     */
    protected static ConfigRepository createRepository() {
        return new ConfigRepository(appContext);
    }

    public static PreferenceStore getPreferences() {
        return preferences;
    }

    /**
     * Does nothing before init(). Each call queues the callback, starts a sync of every source,
     * and starts another polling thread.
     */
    public static void addCallback(ConfigCallback callback) {
        if (repository != null){
            repository.addCallback(callback);
            repository.syncAndStart();
        }
    }
}
