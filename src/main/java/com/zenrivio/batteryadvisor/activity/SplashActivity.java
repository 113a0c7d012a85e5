package com.zenrivio.batteryadvisor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.zenrivio.actionbar.ActionBarExempt;
import com.zenrivio.activityplugins.NotificationsMenuExempt;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.alerts.triggers.NotificationTriggerStore;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.toolkit.Finishable;

import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Launcher activity for the batteryadvisor app. It shows the splash page
 * before starting the main screen.
 */
public class SplashActivity extends BaseActivity implements ActionBarExempt, NotificationsMenuExempt,
        Finishable.FinishListener {
    // the task fragment run while the splash page is shown
    private Finishable taskFragment = null;

    // the time when this activity is created
    private long creationTime;

    /**
     * Empty on purpose: the default progress overlay would cover the splash screen during launch.
     */
    @Override
    protected void showProgressOverlay() {
        // We don't want to cover up the splash screen on launch
        // by showing the default progress overlay.
    }
    
    @Override
    public void onCreate(Bundle state) {
        // Window features must be requested before super.onCreate and setContentView, or the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(state);

        setContentView(R.layout.splash_screen);

        @SuppressWarnings("unused")
        HttpClient httpClient = new DefaultHttpClient();

        // creationTime is set only on a fresh start; after recreation it comes back from
        // onRestoreInstanceState, so the 3-second wait counts from the first launch.
        if (state == null) {
            // record the timestamp when this activity is firstly created
            creationTime = System.nanoTime();
        }

        // initialize the task fragment
        FragmentManagerWrapper fm = supportFragmentManagerWrapper();
        FragmentHolder fragment = fm.findFragmentById(R.id.taskFragment);

        // The task fragment in the layout is optional; without a Finishable one, onPostCreate
        // moves on straight away.
        if ((fragment != null) && (fragment.getWrapped() instanceof Finishable)) {
            taskFragment = (Finishable) fragment.getWrapped();
            // Registers this activity so the fragment can call onFinished once its work is done.
            taskFragment.addFinishListener(this);
        }

        // The launch event is sent on every onCreate with a launcher intent, including recreation,
        // since getIntent stays the same.
        handleLaunchIntent(getApplicationContext(), getIntent());
    }

    /**
     * Handle the start of the application by sending the GA start event
     * when launched from the launcher
     * 
     * @param context
     *            The context
     * @param intent
     *            The intent used for launching this activity
     */
    private void handleLaunchIntent(Context context, Intent intent) {
        if (isLaunchingFromLauncher(intent)) {
            //GA: Send Launched Event
            sendLauncherGaEvent(context);
            // The retention alerts keep quiet for 8 hours after a launch.
            NotificationTriggerStore.setLastLaunchTime(context, System.currentTimeMillis());
        }
    }

    /**
     * Send one application launched event.
     */
    private void sendLauncherGaEvent(Context context) {
        if (DebugLog.isLoggable("SplashActivity", Log.DEBUG)) {
            DebugLog.debug("SplashActivity", "**************doSendLauncherGAEvent");
        }

        AnalyticsEvents.sendAppLaunchEvent(context);
    }

    /**
     * True only for a MAIN action with CATEGORY_LAUNCHER; a null intent, empty action or missing
     * categories all give false.
     */
    private boolean isLaunchingFromLauncher(Intent intent) {
        boolean launchFromLauncher = false;

        if (intent != null) {
            if (DebugLog.isLoggable("SplashActivity", Log.DEBUG)) {
                DebugLog.debug("SplashActivity", "**************isLaunchingFromLauncher intent != null action=" + intent.getAction() + ",actegorys="
                        + intent.getCategories() + ",package=" + intent.getPackage() + ",Component=" + intent.getComponent());
            }

            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("android.intent.action.MAIN")) {
                    if (DebugLog.isLoggable("SplashActivity", Log.DEBUG)) {
                        DebugLog.debug("SplashActivity", "**************isLaunchingFromLauncher action main");
                    }

                    Set<String> categorys = intent.getCategories();
                    if (categorys != null && categorys.size() > 0 ) {
                        if (categorys.contains(Intent.CATEGORY_LAUNCHER)) {
                            launchFromLauncher = true;
                        }
                    }
                }
            }
        }

        if (DebugLog.isLoggable("SplashActivity", Log.DEBUG)) {
            DebugLog.debug("SplashActivity", "**************isLaunchingFromLauncher " + launchFromLauncher);
        }

        return launchFromLauncher;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the splash delay survives recreation instead of restarting at 3 seconds.
        outState.putLong("mfe:splash:savedCreationTime", creationTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Set before super so creationTime is restored before the fragments restore their state.
        creationTime = state.getLong("mfe:splash:savedCreationTime");
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPostCreate(Bundle state) {
        super.onPostCreate(state);

        if (taskFragment != null) {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug("Thread_detect", "splash");
            }

            // The fragment reports back through onFinished; without a fragment onFinished is
            // called directly with null.
            taskFragment.execute();
        } else {
            onFinished(null);
        }
    }

    @Override
    public void onFinished(FragmentHolder wrapper) {
        // Make sure 3 seconds has elapsed before continuing
        long now = System.nanoTime();
        // Remaining time to a 3-second minimum, in nanoseconds; for example 1.2 s elapsed gives
        // 1,800,000,000 ns, which is 1800 ms.
        long waitTime = creationTime + (3 * 1000L * 1000L * 1000L) - now;
        long mills = waitTime / 1000000;
        // Integer division rounds anything under 1 ms down to 0, so those cases finish at once.
        if (mills>0){
            TaskRunner.postDelayed(new Runnable() {                 
                @Override
                public void run() {
                    launchMainActivity();
                }
            }, mills);
        }else{
          launchMainActivity();
        }
    }

    /**
     * Starts the main screen and closes the splash page.
     */
    protected void launchMainActivity() {
        // Skips the work when the activity is already finishing, such as when the delayed runnable
        // fires after the user has left.
        if (!isFinishing()) {
            try {
                // A launch failure is only logged; the splash still calls finish.
                startActivity(IntentHelper.createPackageIntent(SplashActivity.this,
                        "mcafee.intent.action.main")
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } catch (Exception e) {
                DebugLog.debugThrowable("SplashActivity", "onStepFinished", e);
            }

            finish();
        }
    }
}
