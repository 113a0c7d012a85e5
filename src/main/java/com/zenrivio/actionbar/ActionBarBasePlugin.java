/*
 * Shared base for the action-bar plugins. It keeps a weak reference to the activity, wires the
 * home and title views to one click listener, and keeps the title view in step with the activity
 * title. It also turns an android.R.id.home selection into a start of the home activity. A home
 * click first raises that selection through the activity, but only when the user is registered or
 * registration is not forced. It then feeds a debug click counter that can start the log writer
 * thread. activityRef is set in onActivityCreateWithState and must exist before any click arrives,
 * since the listener dereferences it.
 */
package com.zenrivio.actionbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.app.EmptyActivityCallbacks;
import com.zenrivio.app.IntentHelper;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.debug.DelegatingLogger;
import com.zenrivio.framework.resources.R;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.settings.UserInfo;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.ClickCounterUtils;

import java.lang.ref.WeakReference;

public abstract class ActionBarBasePlugin extends EmptyActivityCallbacks {

    /**
     * Weak so the plugin does not keep a finished activity alive; once the reference is cleared,
     * clicks do nothing.
     */
    protected WeakReference<Activity> activityRef;
    /**
     * Static, so it is shared by every plugin instance; launchHomeIntent builds it on first use.
     */
    private static Intent homeIntent = null;
    /**
     * Click target read from StateManager each time a new counting round begins.
     */
    private static long lastClickCount = 0;

    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("InlinedApi")
        public void onClick(final View v) {
            Activity activity = activityRef.get();
            if (activity != null) {
                if ((UserInfo.getBoolean(activity, "user_registered")) ||
                        !ProductInfo.getBoolean(activity, "force_registration")) {
                    // home button triggers 'up' event (only if user is registered or
                    // force registration flag is not set)
                    activity.onMenuItemSelected(0, new SimpleMenuItem(activity, 0, android.R.id.home, 0, ""));
                }
                // The click counter runs on every home click, even when the up event was not
                // raised.
                handleHomeClick(activity);
            }
        }
    };

    @Override
    public void onActivityCreateWithState(Activity activity, Bundle savedInstanceState) {
        activityRef = new WeakReference<Activity>(activity);
    }



    @Override
    public void onActivityRestoreState(Activity activity, Bundle savedInstanceState) {
        // The home icon and the title share one listener, so clicking either behaves the same.
        View view = activity.findViewById(R.id.actionbar_home);
        if (view != null) {
            view.setOnClickListener(homeClickListener);
        }
        view = activity.findViewById(R.id.actionbar_title);
        if (view != null) {
            view.setOnClickListener(homeClickListener);
        }

        // Pushes the current title so the title view is filled without waiting for a title change.
        onActivityTitleChanged(activity, activity.getTitle(), activity.getTitleColor());
    }



    @Override
    public void onActivityTitleChanged(Activity activity, CharSequence title, int color) {
        View view = activity.findViewById(R.id.actionbar_title);
        // Views with this id that are not TextViews are left untouched.
        if (view != null && view instanceof TextView) {
            ((TextView)view).setText(title);
        }
    }


    @Override
    public boolean onActivityOptionsItemSelected(Activity activity, int featureId, MenuItem item) {
        boolean retVal = false;
        // Only the home item is consumed; any other item returns false so other handlers can take
        // it.
        if (android.R.id.home == item.getItemId()) {
            launchHomeIntent(activity);
            retVal = true;
        }
        return retVal;
    }

    /**
     * Builds and caches the intent on first use, then starts the home activity with it.
     */
    private synchronized static void launchHomeIntent(Context context) {
        // Synchronized so two threads cannot build the cached intent at once. SINGLE_TOP with
        // CLEAR_TOP brings an existing home activity forward instead of stacking a new one.
        if(homeIntent == null) {
            homeIntent = IntentHelper.createPackageIntent(context, "mcafee.intent.action.main").
                setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(homeIntent);
    }
    private static void handleHomeClick(final Context context) {
        // while debug logging is enabled, counts the home clicks and shows the
        // logging toast once the configured number of clicks is reached
        if(StateManager.getInstance(context).isDebugLoggingEnabled()) {
            // A count of zero marks the start of a round: the target is re-read and
            // ClickCounterUtils' timer is scheduled.
            if(ClickCounterUtils.getClickCount() == 0) {
                lastClickCount = StateManager.getInstance(context).getNumberOfClicks();
                ClickCounterUtils.scheduleClickTimer(context);
            }
            ClickCounterUtils.incrementClickCount();
            if(DebugLog.isLoggable("ActionBarActivityPlugin", Log.DEBUG)) {
                DebugLog.debug("ActionBarActivityPlugin",
                        "DL, current click count = " + ClickCounterUtils.getClickCount());
            }
            // Exact equality means the toast fires only on the click that hits the target. For
            // example, with a target of 5 it shows on the fifth click and not on the sixth.
            if(ClickCounterUtils.getClickCount() == lastClickCount) {
                final int messageId;
                // A false result from startWriterThread selects the "enabled" message; true
                // selects "stopped".
                if(!DelegatingLogger.startWriterThread()) {
                    messageId = R.string.toast_logging_enabled;
                }
                else {
                    messageId = R.string.toast_logging_stopped;
                }
                // The toast is posted through TaskRunner rather than shown directly from the click
                // handler.
                TaskRunner.post(new Runnable() {

                    @Override
                    public void run() {
                        ToastUtils.makeToast(context, messageId, 1).show();
                    }
                });

            }
        }
    }

    @Override
    public void onActivityCreate(Activity activity) {
        // Detaches the shared listener from both views before delegating; activityRef itself is
        // kept.
        View view = activity.findViewById(R.id.actionbar_home);
        if (view != null) {
            view.setOnClickListener(null);
        }
        view = activity.findViewById(R.id.actionbar_title);
        if (view != null) {
            view.setOnClickListener(null);
        }

        super.onActivityCreate(activity);
    }

}
