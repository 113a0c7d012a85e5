package com.zenrivio.phoneutility;

import android.content.Context;

import com.zenrivio.phoneutility.stats.StatsWriter;

/** After an unlock, records the packages that used the phone most, off the main thread. */
class UnlockTask implements Runnable {
    private final UnlockReceiver receiver;
    private final Context context;

    UnlockTask(UnlockReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        receiver.context = context;
        receiver.statsWriter = new StatsWriter(context);
        receiver.logTopProcesses();
    }
}
