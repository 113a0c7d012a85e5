/*
 * Routes app start-up to the next screen. execute moves work to a background thread, which sets
 * the remaining-time algorithm and then hands a step to TaskRunner with a 100 ms delay. That step
 * reads the EULA-accepted preference, opens the main screen when it is true or the EULA screen
 * otherwise, and finishes the host activity. The activity is captured before the delay and is not
 * rechecked afterwards.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.utils.PreferenceKeys;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.remaintimelib.RemainTimeManager;

public class BAInitTaskFragment extends TaskFragment {
    public BAInitTaskFragment() {
        super();
    }

    @Override
    public void execute() {
        // Logs the worker thread's name and id when the Thread_detect tag is loggable, then
        // continues the start-up on that thread.
        BackgroundExecutors.runInBackground(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect", "BAInitTaskFragment name=" + Thread.currentThread().getName() + ";id="+Thread.currentThread().getId());
                }
                launchNextScreen();
            }
        });
    }
    
    private void launchNextScreen() {
        // Captured once as final so the delayed step uses this same activity; if the fragment has
        // already detached, nothing is launched.
        final Activity activity = getActivity();
        
        if(activity != null){
        	RemainTimeManager.getInstance(getActivity()).setAlgorithm();
            TaskRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent nextActivity = null;
                    Context ctx = activity.getApplicationContext();
    
                    // If EULA is accepted, then start the main activity
                    // else start the EULA activity.
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(ctx);
                    // Defaults to false, so with no stored value the EULA screen is opened.
                    boolean accepted = preferences.getBoolean(
                            PreferenceKeys.isEulaAccepted, false);
                    if (accepted) {
                        nextActivity = IntentHelper.createPackageIntent(ctx,
                                "com.zenrivio.batteryoptimizer.action.Main");
                        // Both screens are started through the activity; only the EULA screen
                        // uses SINGLE_TOP.
                        activity.startActivity(nextActivity);
                    } else {
                        nextActivity = IntentHelper.createPackageIntent(ctx,
                                "com.zenrivio.batteryoptimizer.action.Eula");
                        nextActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(nextActivity);
                    }
    
                    // Finish this activity to prevent the back key from showing
                    // the last screen
                    activity.finish();
                }
            }, 100);
        }
    }
}
