/*
 * Scheduled reminder that starts the report cloud client from the CloudClientManager singleton.
 * Within the first 1200000 ms (20 minutes) of elapsed realtime since boot, it only passes 1200000
 * to onFiredAt. Otherwise it takes a partial wake lock, requests a wake-lock dump, starts the
 * client with the listener and that lock, and calls onFired.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenrivio.diagnostic.DiagnosticReporter;
import com.zenrivio.schedule.ScheduleListener;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;

final class ScheduleCloudReportReminder implements ScheduleReminder {
    private static final long serialVersionUID = -7602603473717960058L;

    @Override
    public void fire(Context context, int flag, ScheduleListener listener) {
        // Too soon after boot: postpone
        if (SystemClock.elapsedRealtime() <= 1200000L) {
            listener.onFiredAt(1200000L);
        } else {
            SustentionManagerDelegate lockMgr = new SustentionManagerDelegate(context);
            // Unlike the two lookup reminders, this one acquires a partial wake lock, passing 60 *
            // 1000 and its own tag. The lock is handed to the client's start call, and this method
            // never releases it.
            SustentionLock lock = lockMgr.acquireWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 60 * 1000,
                    "ScheduleCloudReportReminder");

            DiagnosticReporter.getInstance(context).requestWakeLockDump();
            CloudClientManager clientMgr = CloudClientManager.getInstance(context);
            CloudLifecycle client = clientMgr.getClient("ba.cloud.client.report");
            client.start(listener, lock);
            listener.onFired();
        }
    }
}
