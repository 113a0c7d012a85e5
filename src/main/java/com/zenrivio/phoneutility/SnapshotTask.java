package com.zenrivio.phoneutility;

import android.content.Context;
import android.content.Intent;

/** Records the battery receiver's snapshot of the phone off the main thread. */
class SnapshotTask implements Runnable {
    private final BatteryReceiver receiver;
    private final Context context;
    private final Intent intent;

    SnapshotTask(BatteryReceiver receiver, Context context, Intent intent) {
        this.receiver = receiver;
        this.context = context.getApplicationContext();
        this.intent = intent;
    }

    @Override
    public void run() {
        receiver.recordSnapshot(context, intent);
    }
}
