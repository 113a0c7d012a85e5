/*
 * Shows a splash layout while a Finishable task fragment, if the layout holds one, runs, and
 * listens for it to finish. The start time is taken on first creation and carried through the
 * saved instance state, so the minimum display time counts from the first launch even after the
 * activity is recreated. When the task finishes, or at once in onPostCreate if there is no task,
 * the main screen opens after whatever remains of three seconds, and the splash closes itself.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.zenrivio.actionbar.ActionBarExempt;
import com.zenrivio.activityplugins.NotificationsMenuExempt;
import com.zenrivio.concurrent.DelayedExecutor;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.Finishable;
import com.zenrivio.resources.R;

import org.apache.http.impl.client.DefaultHttpClient;

public class SplashActivity extends BaseActivity 
										implements ActionBarExempt, NotificationsMenuExempt, Finishable.FinishListener {
	private Finishable task = null;
	/**
	 * Value of System.nanoTime() at first creation, restored from the bundle after recreation.
	 */
	private long startTime;
	protected void onInitialize() {
	}
	
	public void onCreate(Bundle savedInstanceState) {
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        new DefaultHttpClient();
        // Set only on a fresh start; on recreation, onRestoreInstanceState supplies the earlier
        // value instead.
        if (savedInstanceState == null) {
            startTime = System.nanoTime();
        }
        
       
        FragmentHolder mf = supportFragmentManagerWrapper().findFragmentById(R.id.taskFragment);
        if (mf != null && mf.getWrapped() instanceof Finishable) {
            task = (Finishable) mf.getWrapped();
            task.addFinishListener(this);
        }
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("mfe:splash:savedCreationTime", startTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        startTime = savedInstanceState.getLong("mfe:splash:savedCreationTime");
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        if (task != null) {
            if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                DebugLog.debug(
                        "Thread_detect",
                        "splash");
            }
       
            task.execute();
        } else {
            onFinished(null);
        }
    }
    
    @Override
    public void onFinished(FragmentHolder source) {
        // keep the splash screen visible for at least three seconds
        long remaining = (startTime + 3000000000L - System.nanoTime()) / 1000000L;
        // Nanoseconds left until three seconds have passed, converted to milliseconds; for
        // example, after 1.2 s, (3e9 - 1.2e9) / 1e6 gives an 1800 ms delay, and a zero or negative
        // result launches at once.
        if (remaining > 0) {
            DelayedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    launchMainActivity();
                }
            }, remaining);
        } else {
            launchMainActivity();
        }
    }
    
    protected void launchMainActivity() {
        // Once finish() has run, isFinishing() is true, so a later call here starts nothing.
        if (!isFinishing()) {
            try {
                Intent intent = IntentHelper.createPackageIntent(this, "mcafee.intent.action.main")
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (Exception e) {
                DebugLog.error("SplashActivity", "onStepFinished", e);
            }
            // Runs even when starting the intent throws, so the splash never stays open.
            finish();
        }
    }

	
}
