/*
 * Creates the lifecycle listener for a given activity; ActivityPluginDelegate both implements this
 * and wraps a registered implementation of it.
 */
package com.zenrivio.app;

import android.app.Activity;

public interface ActivityPluginFactory {
    ActivityLifecycleListener createActivityListener(Activity activity);
}
