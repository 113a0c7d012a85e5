/*
 * Supplies a lifecycle listener for each activity and records whether the power-saving main
 * activity is between its pause and stop callbacks. The record is a static flag shared by every
 * listener instance, so other classes read it directly without holding a tracker.
 */
package com.zenrivio.batteryadvisor.activity.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.app.ActivityLifecycleListener;
import com.zenrivio.app.EmptyActivityCallbacks;
import com.zenrivio.app.LifecycleListenerProvider;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.debug.DebugLog;

public class ActivityLifeCycleTrackPluginFactory implements LifecycleListenerProvider {

    /**
     * Both arguments are unused, and the factory keeps no state of its own.
     */
    public ActivityLifeCycleTrackPluginFactory(Context context, AttributeSet attrs){
    }

    @Override
    public ActivityLifecycleListener createActivityListener(Activity activity) {
        DebugLog.debug("ActivityLifeCycleTrackPluginFactory", "createPlugin..");
        // A new tracker is returned for every activity, but all trackers write the same static
        // flag, so the latest pause or stop of a PSMainActivity decides its value.
        return new PsMainTracker();
    }

    public static class PsMainTracker extends EmptyActivityCallbacks {
        public static boolean isPsMainVisible = false;

        @Override
        public void onActivityCreateWithState(Activity activity, Bundle bundle) {
            super.onActivityCreateWithState(activity, bundle);
        }

        @Override
        public void onActivityPause(Activity activity) {
            super.onActivityPause(activity);
            if (activity instanceof PSMainActivity) {
                // The flag becomes true at pause and false again at stop, so it is true only in
                // the window between those two callbacks, not while the activity is resumed.
                isPsMainVisible = true;
            }
        }

        @Override
        public void onActivityStop(Activity activity) {
            super.onActivityStop(activity);
            if (activity instanceof PSMainActivity) {
                isPsMainVisible = false;
            }
        }
    }
}
