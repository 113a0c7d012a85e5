/*
 * Gives each activity its own NotificationsMenuPlugin, since the plugin keeps per-activity state.
 * Activities that implement NotificationsMenuExempt get null instead.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.app.ActivityLifecycleListener;
import com.zenrivio.app.LifecycleListenerProvider;

public class NotificationsMenuPluginFactory implements LifecycleListenerProvider {
    public NotificationsMenuPluginFactory(Context context, AttributeSet attrs) {
    }

    @Override
    public ActivityLifecycleListener createActivityListener(Activity activity) {
        return !(activity instanceof NotificationsMenuExempt) ? new NotificationsMenuPlugin() : null;
    }

}
