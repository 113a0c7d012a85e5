/*
 * Chooses the action-bar plugin for each activity. Activities implementing ActionBarExempt get
 * none, platforms below Honeycomb get the Donut variant, and newer ones get the Honeycomb variant.
 * The constructor ignores its context and attributes, so the factory keeps no state.
 */
package com.zenrivio.actionbar;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.zenrivio.app.ActivityLifecycleListener;
import com.zenrivio.app.LifecycleListenerProvider;

public class ActionBarActivityPluginFactory implements
        LifecycleListenerProvider {

    public ActionBarActivityPluginFactory(Context context, AttributeSet attrs) {
        // do nothing
    }

    @Override
    public ActivityLifecycleListener createActivityListener(Activity activity) {
        // Stays null for exempt activities, so no listener is attached to them.
        ActivityLifecycleListener listener = null;
        if (!(activity instanceof ActionBarExempt)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                listener = new DonutActionBarPlugin();
            }
            else {
                listener = new HoneycombActionBarPlugin();
            }
        }
        return listener;
    }

}
