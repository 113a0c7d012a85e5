/*
 * Scheduled reminder that starts the battery drain cloud client through the CloudClientManager
 * singleton. Within the first 1200000 ms (20 minutes) of elapsed realtime since boot, it only
 * passes 1200000 to the listener's onFiredAt and starts nothing. Otherwise it requests a wake-lock
 * dump, starts the client with the listener and a null lock, and reports onFired.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.diagnostic.DiagnosticReporter;
import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.schedule.ScheduleReminder;

final class ScheduleCloudLookupBatteryDrainReminder implements ScheduleReminder {
    private static final long serialVersionUID = -7831842924600316639L;

    @Override
    public void fire(Context context, int flag, ScheduleListener listener) {
        // Too soon after boot: postpone
        if (SystemClock.elapsedRealtime() <= 1200000L) {
            listener.onFiredAt(1200000L);
        } else {
            DebugLog.debug("Look_up_schedule", "battery fire time=" + System.currentTimeMillis());
            DiagnosticReporter.getInstance(context).requestWakeLockDump();

            CloudClientManager clientMgr = CloudClientManager.getInstance(context);
            CloudLifecycle client = clientMgr.getClient("ba.cloud.client.batterydrain");
            // getClient returns the client registered under this name in CloudClientManager. No
            // wake lock is passed to it.
            client.start(listener, null);
            listener.onFired();
        }
    }
}
