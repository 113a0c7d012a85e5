/*
 * Combines the Inflatable contract with the same createActivityListener method that
 * ActivityPluginFactory declares.
 */
package com.zenrivio.app;

import android.app.Activity;

import com.zenrivio.inflater.Inflatable;

public interface LifecycleListenerProvider extends Inflatable {
    ActivityLifecycleListener createActivityListener(Activity activity);
}
