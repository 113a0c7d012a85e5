/*
 * Reacts to boot and shutdown broadcasts by force-stopping every package the user has turned off
 * in the user-autostart preferences, which AutoStartManager writes. onReceive checks the feature
 * gate and the action. scheduleClose posts the work to the BackgroundExecutors handler after a
 * delay, and closeApps reads the stored choices and stops each disabled package except the one at
 * the top of the task stack.
 */
package com.zenrivio.autostart;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.batteryoptimizer.res.R;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.license.FeatureGate;
import com.zenrivio.utils.SystemUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 处理开机与关机的广播
 */

public class AutoBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Nothing is done unless FeatureGate reports a feature from R.string.feature_as as
        // enabled.
        boolean isAutoclose = new FeatureGate(context, context
                .getString(R.string.feature_as)).anyFeatureEnabled();
        if (null != intent && isAutoclose) {
            String action = intent.getAction();
            DebugLog.debug("AutoBootReceiver", "****************action**" + action);
            if (!TextUtils.isEmpty(action)) {
               // The three boot actions wait 10000 ms before closing apps, while shutdown closes
               // them at once with a delay of 0. Any other action is ignored.
               if (action.equals(Intent.ACTION_BOOT_COMPLETED)||action.equals("android.intent.action.QUICKBOOT_POWERON")||action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
                    scheduleClose(context, 10000);
                } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                    scheduleClose(context, 0);
                }
           }
        }
    }   
    
    private void scheduleClose(final Context context, long delay) {
        Handler r = BackgroundExecutors.getBackgroundHandler();
        // onReceive returns right after posting. closeApps runs later, on the handler's looper.
        r.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DebugLog.isLoggable("Thread_detect", Log.DEBUG)) {
                    DebugLog.debug("Thread_detect","takeAutoStartStrategy name=" 
                            + Thread.currentThread().getName() 
                            + ";id=" + Thread.currentThread().getId());
                }                
                DebugLog.debug("AutoBootReceiver", "****************doCloseApps**");
                closeApps(context);
            }

        }, delay);
    }
    
    
    private void closeApps(final Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "user-autostart",
                Context.MODE_PRIVATE);
        Map<String, ?> selections = sp.getAll();
        String topApp = null;
        try {
            // If the top package cannot be read, topApp stays null. pn.equals(null) is then false,
            // so every disabled package is stopped.
            topApp = getTopPackage(context);
        } catch (Exception e) {

        }

        if (selections != null) {
            Set<String> pns = selections.keySet();
            for (String pn : pns) {
                boolean enabled = true;
                try {
                    // A value that is not a Boolean makes the cast fail, so enabled stays true and
                    // the package is left running.
                    enabled = (Boolean) selections.get(pn);
                } catch (Exception e) {
                }
                
                if (enabled) {
                    continue;
                }
                     
                // The foreground package is spared even if it is disabled.
                if(!pn.equals(topApp)){
                    SystemUtils.forceStopApp(context, pn);
                    DebugLog.debug("AutoBootReceiver", "****************force stop**"+pn);
                }
              
            }
        }
    }
    
    private String getTopPackage(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > runningTasks = am.getRunningTasks( 1 );
        // Throws if the list is empty. closeApps catches that.
        ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get( 0 );
        ComponentName topActivity = runningTaskInfo.topActivity;
        DebugLog.debug("AutoBootReceiver", "****************top app**"+topActivity.getPackageName());
        return topActivity.getPackageName();
    
    }
    
}
