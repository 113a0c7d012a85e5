/*
 * Activity that, when built with isPlugin true, serves resources, the layout inflater and the menu
 * inflater from the PluginManager singleton for this context instead of its own. Each of these is
 * fetched on first request and then cached. If isPlugin is false, or the manager gives back null,
 * each getter falls back to the superclass value. Configuration changes update the cached plug-in
 * Resources before the superclass handles them.
 */
package com.zenrivio.plugin;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MenuInflater;

import com.zenrivio.fragment.FragmentExActivity;

/**
 * Activity of plug-in supports
 *
 */
public class PluginActivity extends FragmentExActivity {
    private final boolean isPlugin;
    private volatile Resources resources = null;
    private volatile LayoutInflater layoutInflater = null;
    private volatile MenuInflater menuInflater = null;

    /**
     * Constructor
     * @param isPlugin true if this activity locate in plug-in APK
     */
    public PluginActivity(boolean isPlugin) {
        super();
        this.isPlugin = isPlugin;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The plug-in Resources is a separate object from the base one, so it gets its own
        // configuration update, using the base display metrics. This happens before the superclass
        // call runs.
        if (ensureResources())
            resources.updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public ClassLoader getClassLoader() {
        // Unlike the other overrides, this one does not check isPlugin, so a non-plug-in activity
        // also gets the manager's loader when there is one.
        ClassLoader cl = PluginManager.getInstance(this).getClassLoader();
        return (cl != null) ? cl : super.getClassLoader();
    }

    @Override
    public Resources getResources() {
        return (ensureResources()) ? resources : super.getResources();
    }

    @Override
    public Object getSystemService(String name) {
        // Only the layout inflater service is replaced; every other service name goes to the
        // superclass.
        if (LAYOUT_INFLATER_SERVICE.equals(name) && ensureLayoutInflater())
            return layoutInflater;
        else
            return super.getSystemService(name);
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        return (ensureLayoutInflater()) ? layoutInflater : super.getLayoutInflater();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return (ensureMenuInflater()) ? menuInflater : super.getMenuInflater();
    }

    /**
     * Nothing is cached when isPlugin is false or the manager returns null. In that case the
     * lookup is tried again on the next call, and the method keeps returning false.
     */
    private final boolean ensureResources() {
        if (resources == null && isPlugin)
            resources = PluginManager.getInstance(this).getResources(super.getResources());
        return (resources != null);
    }

    private final boolean ensureLayoutInflater() {
        if (layoutInflater == null && isPlugin) {
            layoutInflater = PluginManager.getInstance(this).getLayoutInflater(this,
                            (LayoutInflater)super.getSystemService(LAYOUT_INFLATER_SERVICE));
        }
        return (layoutInflater != null);
    }

    private final boolean ensureMenuInflater() {
        if (menuInflater == null && isPlugin) {
            menuInflater = PluginManager.getInstance(this).getMenuInflater(this, super.getMenuInflater());
        }
        return (menuInflater != null);
    }
}
