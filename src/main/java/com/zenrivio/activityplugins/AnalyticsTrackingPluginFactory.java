/*
 * Gives each activity its own AnalyticsTrackingPlugin. Activities that implement AnalyticsExempt
 * get null instead, and no tracking is attached to them.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.app.ActivityLifecycleListener;
import com.zenrivio.app.LifecycleListenerProvider;

public class AnalyticsTrackingPluginFactory implements LifecycleListenerProvider {
    public AnalyticsTrackingPluginFactory(Context context, AttributeSet attrs) {
    }

    @Override
    public ActivityLifecycleListener createActivityListener(Activity activity) {
        return !(activity instanceof AnalyticsExempt) ? new AnalyticsTrackingPlugin() : null;
    }

}
