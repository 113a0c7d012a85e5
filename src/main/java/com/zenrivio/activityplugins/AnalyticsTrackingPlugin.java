/*
 * Forwards lifecycle events to the ReportManager singleton: it initializes with the activity as
 * context, tracks the activity in onActivityStart and ends it in onActivityResume. The plugin
 * itself holds no state.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zenrivio.app.EmptyActivityCallbacks;
import com.zenrivio.reporting.ReportManager;

public class AnalyticsTrackingPlugin extends EmptyActivityCallbacks {

    @Override
    public void onActivityCreateWithState(Activity activity, Bundle savedInstanceState) {
        ReportManager.getInstance().init((Context) activity);
    }

    @Override
    public void onActivityStart(Activity activity) {
        ReportManager.getInstance().trackActivity(activity);
    }

    @Override
    public void onActivityResume(Activity activity) {
        ReportManager.getInstance().endActivity(activity);
    }



}
