/*
 * Keeps an activity stack in step with lifecycle callbacks. The activity is pushed in
 * onActivityCreateWithState, popped in onActivityCreate, marked visible on start and marked
 * invisible on resume. onActivityCreateWithState must run first; until it does, stack is null and
 * the other callbacks would fail.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.os.Bundle;

import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.EmptyActivityCallbacks;

public class ActivityStackPlugin extends EmptyActivityCallbacks {

    private ActivityStack stack = null;

    @Override
    public void onActivityCreateWithState(Activity activity, Bundle savedInstanceState) {
        // Each call builds a new delegate around the current activity, replacing any earlier one.
        stack = new ActivityStackDelegate(activity);
        stack.pushActivity(activity);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        stack.popActivity(activity);
    }
    
    @Override
    public void onActivityStart(Activity activity) {
        stack.markActivityVisible(activity);
    }    
    
    @Override
    public void onActivityResume(Activity activity) {
        stack.markActivityInvisible(activity);
    }


}
