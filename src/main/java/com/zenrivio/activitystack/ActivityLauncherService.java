/*
 * Unbound service that takes the intent stored under "als:pack_intent" and launches it through
 * ActivityStackDelegate, passing "als:force_activity" (false when absent) as the new-task flag,
 * then stops itself.
 */
package com.zenrivio.activitystack;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

public class ActivityLauncherService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DebugLog.isLoggable("ActivityLauncherService", Log.DEBUG))
            DebugLog.debug("ActivityLauncherService", "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");

        // Failures are only logged, so the stopSelf call below is always reached.
        try {
            Intent activityIntent = (Intent) intent.getParcelableExtra("als:pack_intent");
            if (activityIntent != null) {
                ActivityStackDelegate impl = new ActivityStackDelegate(this);
                impl.startActivity(activityIntent, intent.getBooleanExtra("als:force_activity", false));
            }
        } catch (Exception e) {
            DebugLog.debugThrowable("ActivityLauncherService", "onStartCommand()", e);
        }

        // Stopping by start id keeps the service alive if a newer start request has arrived;
        // START_NOT_STICKY avoids a restart after the process is killed.
        stopSelf(startId);

        return START_NOT_STICKY;
    }

}
