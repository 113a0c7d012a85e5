package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that the sequential receiver manager hands each broadcast through a session instead
 * of onReceive, so one receiver finishes before the next of lower priority gets the broadcast.
 */
public abstract class SequentialBroadcastReceiver extends BroadcastReceiver {

    /**
     * One delivery of a broadcast to the subscribers of a port.
     */
    public interface BroadcastSession {
        Intent getIntent();
    }

    public abstract void onSequentialReceive(Context context, BroadcastSession session);
}
