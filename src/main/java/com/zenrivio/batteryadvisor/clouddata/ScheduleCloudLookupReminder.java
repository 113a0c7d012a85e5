/*
 * Scheduled reminder that starts the app lookup cloud client from the CloudClientManager
 * singleton. Until 1200000 ms (20 minutes) of elapsed realtime have passed since boot, it only
 * hands 1200000 to onFiredAt and does no lookup. After that it requests a wake-lock dump, starts
 * the lookup client with the listener and no lock, and calls onFired.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.DiagnosticReporter;
import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.schedule.ScheduleReminder;

final class ScheduleCloudLookupReminder implements ScheduleReminder {
    private static final long serialVersionUID = 143920165469306678L;

    @Override
    public void fire(Context context, int flag, ScheduleListener listener) {
        // Too soon after boot: postpone
        if (SystemClock.elapsedRealtime() <= 1200000L) {
            listener.onFiredAt(1200000L);
        } else {
            DebugLog.debug("Look_up_schedule", "fire time=" + System.currentTimeMillis());
            DiagnosticReporter.getInstance(context).requestWakeLockDump();

            CloudClientManager clientMgr = CloudClientManager.getInstance(context);
            CloudLifecycle client = clientMgr.getClient("ba.cloud.client.lookup");
            client.start(listener, null);
            listener.onFired();
        }
    }
}
