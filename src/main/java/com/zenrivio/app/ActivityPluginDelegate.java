/*
 * Forwards activity-listener creation to an implementation looked up once, in the constructor,
 * from the framework manager under the key "mfe.activity_plugin". When no implementation is
 * registered, a warning is logged and every later call returns null instead of a listener.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;

public class ActivityPluginDelegate implements ActivityPluginFactory {
    /**
     * Null when the lookup found nothing; assigned only in the constructor.
     */
    private ActivityPluginFactory delegate;

    public ActivityPluginDelegate(Context context) {
        this.delegate = (ActivityPluginFactory)FrameworkManager.getInstance(context).findDelegate("mfe.activity_plugin");
        if(this.delegate == null) {
            DebugLog.warn("ActivityPluginManagerDelegate", "Implementation not found.");
        }

    }

    @Override
    public ActivityLifecycleListener createActivityListener(Activity activity) {
        ActivityLifecycleListener listener;
        if(this.delegate != null) {
            listener = this.delegate.createActivityListener(activity);
        } else {
            if(DebugLog.isLoggable("ActivityPluginManagerDelegate", Log.WARN)) {
                DebugLog.warn("ActivityPluginManagerDelegate", "Returng null");
            }

            listener = null;
        }

        return listener;
    }
}
