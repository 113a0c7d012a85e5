/*
 * Returns one plugin shared by every activity. The instance is created once, when the class
 * initializes, so all activities' events reach the same stack field.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.app.ActivityLifecycleListener;
import com.zenrivio.app.LifecycleListenerProvider;

public class ActivityStackPluginFactory implements LifecycleListenerProvider {
    private static final ActivityStackPlugin activityStackPlugin = new ActivityStackPlugin();

    public ActivityStackPluginFactory(Context context, AttributeSet attrs) {
    }

    @Override
    public ActivityLifecycleListener createActivityListener(Activity activity) {
        return activityStackPlugin;
    }
}
