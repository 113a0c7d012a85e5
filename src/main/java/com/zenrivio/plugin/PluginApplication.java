/*
 * An Application that routes its class loader, resources and layout inflater through PluginManager
 * once onCreate has set the initialized flag. Before that point every getter returns the
 * superclass value. onCreate asks the manager to release its state, ignoring any failure, and
 * onLowMemory asks it to refresh all plug-ins.
 */
package com.zenrivio.plugin;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

/**
 * Plug-in Android Application class
 *
 */
public class PluginApplication extends Application {
    /**
     * Calls made while super.onCreate is still running see false, so they never reach the manager
     * before the application is set up.
     */
    private volatile boolean initialized = false;
    private volatile Resources resources = null;

    @Override
    public void onCreate() {
        super.onCreate();
        initialized = true;

        try {
            PluginManager.getInstance(this).release();
        } catch (Exception e) {
            // Don't crash
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (ensureResources())
            resources.updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        PluginManager.getInstance(this).refreshAll();
    }

    @Override
    public ClassLoader getClassLoader() {
        ClassLoader cl = (initialized) ? PluginManager.getInstance(this).getClassLoader() : null;
        return (cl != null) ? cl : super.getClassLoader();
    }

    @Override
    public Resources getResources() {
        return (initialized && ensureResources()) ? resources : super.getResources();
    }

    @Override
    public Object getSystemService(String name) {
        // The inflater is not cached here, so each request wraps a fresh one from the manager.
        Object service = super.getSystemService(name);
        if (initialized && LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (service instanceof LayoutInflater)
                return PluginManager.getInstance(this).getLayoutInflater(this, (LayoutInflater)service);
        }
        return service;
    }

    /**
     * Unlike the activity, there is no plug-in flag, so the manager is always asked.
     */
    private final boolean ensureResources() {
        if (resources == null)
            resources = PluginManager.getInstance(this).getResources(super.getResources());
        return (resources != null);
    }
}
