/*
 * Owns a ConfigManager and the stored default configuration, and queues callbacks that fire once
 * sync is reported complete. init copies the bundled JSON asset into preferences on first use and
 * builds the manager's sources. syncAndStart then triggers the source syncs and starts a
 * background thread that polls for completion and drains the callback queue. The getters delegate
 * to the manager built in init, so init must run before them.
 */
package com.zenrivio.android.configurations.core.managers;

import android.content.Context;

import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.utils.AssetReader;

import java.util.ArrayList;

public class ConfigRepository {

    /**
     * volatile so that addCallback on other threads sees the polling thread's write; once it is
     * true, new callbacks run at once on the caller's thread.
     */
    private volatile boolean ready = false;
    private Context context;
    private PreferenceStore preferences;
    private ArrayList<ConfigCallback> callbacks;
    private ConfigManager manager;

    public ConfigRepository(Context context) {

        this.context = context;
        preferences = ConfigurationHolder.getPreferences();
        callbacks = new ArrayList<>();
    }

    public void init(Context context) {
        manager = getConfigManager();
        try {
            loadDefaultConfig();
            // Errors from reload are swallowed, which leaves the manager without sources, so the
            // getters fall back to the stored default JSON.
            manager.reload(this.context);
        } catch (ClassNotFoundException ignore) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
    }

    public void start(){
        Thread t = createThread();
        t.start();
    }

    public Thread createThread(){
        return new Thread(syncRunnable);
    }

    public Runnable syncRunnable = new Runnable() {

        @Override
        public void run() {
            runCallbacksWhenSynced();
        }
    };

    // Polls until a source reports its sync as completed, then notifies the pending callbacks.
    public void runCallbacksWhenSynced(){

        // Polls every 10 ms. Before init, getConfigManager returns a fresh manager with no
        // sources, which reports completion immediately.
        ready = getConfigManager().isSyncCompleted();
        while (!ready){
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex){
                // An interrupt is printed and polling continues.
                ex.printStackTrace();
            }
            ready = getConfigManager().isSyncCompleted();
        }

        // Callbacks run in registration order, and each is removed before it runs.
        while (true){
            ConfigCallback callback;
            // The lock is held only while taking a callback, and released before onConfigReady
            // runs, so other threads can still register during a callback.
            synchronized (callbacks) {
                if (callbacks.isEmpty()) {
                    break;
                }
                callback = callbacks.remove(0);
            }
            callback.onConfigReady();
        }
    }

    private void loadDefaultConfig() {
        // Copies the asset only when no default is stored yet, so a value saved on an earlier run
        // is kept.
        if (getDefaultConfig() == null  && ConfigurationHolder.getConfigJson() != null) {
            String json = AssetReader.readAsset(context, ConfigurationHolder.getConfigJson());
            setDefaultConfig(json);
        }
    }

    public void setDefaultConfig(String config) {
        preferences.putString("firebase_default_config", config);
    }

    public String getDefaultConfig() {
        return preferences.getString("firebase_default_config", null);
    }

    public ConfigManager getConfigManager() {
        // Before init this returns a new manager on every call, and that manager is not stored.
        return manager == null  ? new ConfigManager(context) : manager;
    }

    public void syncAndStart() {
        ConfigManager manager = getConfigManager();
        // syncAll runs on the calling thread before the polling thread starts.
        manager.syncAll();
        start();
    }

    public String getString(String key) {
        return manager.getString(key);
    }

    public long getLong(String key) {
        return manager.getLong(key);
    }

    public boolean getBoolean(String key) {
        return manager.getBoolean(key);
    }

    public void addCallback(ConfigCallback callback) {
        // A callback that arrives while not ready is queued. The polling thread sets ready before
        // it drains the queue under this same lock, so a callback queued just before readiness
        // still runs.
        synchronized (callbacks) {
            if (!ready){
                callbacks.add(callback);
                return;
            }
        }
        callback.onConfigReady();
    }
}
