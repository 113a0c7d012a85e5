/*
 * Service that always takes its class loader, resources and layout inflater from the PluginManager
 * singleton, with no plug-in flag. Resources and the inflater are fetched on first use and cached.
 * Unlike PluginActivity, a null from the manager is returned as is, not replaced by the base
 * value, and is requested again on the next call.
 */
package com.zenrivio.plugin;

import android.app.Service;
import android.content.res.Resources;
import android.view.LayoutInflater;

/**
 * Plug-in service
 *
 */
public abstract class PluginService extends Service {

    private Resources resources = null;
    private LayoutInflater layoutInflater = null;

    public PluginService() {
        super();
    }

    @Override
    public ClassLoader getClassLoader() {
        ClassLoader cl = PluginManager.getInstance(this).getClassLoader();
        return (cl != null) ? cl : super.getClassLoader();
    }

    @Override
    public Resources getResources() {
        if (resources == null)
            resources = PluginManager.getInstance(this).getResources(super.getResources());
        return resources;
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (layoutInflater == null) {
                layoutInflater = PluginManager.getInstance(this).getLayoutInflater(this,
                                    (LayoutInflater)super.getSystemService(name));
            }
            return layoutInflater;
        }
        else
            return super.getSystemService(name);
    }
}
