package com.zenrivio.csp.internal.base.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver of the CSP scheduler's alarm: runs the task that is due, off the main thread, which
 * arms the alarm for the next one.
 */
public class CspScheduledTaskManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CspScheduler.getInstance(context).executeNextTaskAsync(context.getApplicationContext(),
                new Intent(context, CspScheduledTaskManager.class));
    }
}
