package com.leanplum;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stand-in for Leanplum's activity helper: follows the activity lifecycle to know the activity in
 * front.
 */
public final class LeanplumActivityHelper {
    private static Activity currentActivity;
    private static boolean registered;

    private LeanplumActivityHelper() {
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static synchronized void enableLifecycleCallbacks(Application application) {
        if (registered) {
            return;
        }
        registered = true;
        // These callbacks only track the resumed activity; no session pause or resume is reported
        // to Leanplum, as the SDK's helper does.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
