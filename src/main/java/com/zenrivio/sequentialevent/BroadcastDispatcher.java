package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Intent;

/**
 * This interface defines a class that is able to dispatch broadcast to designated receiver class.
 * 
 */
public interface BroadcastDispatcher {
    /**
     * Called from a port receiver's onReceive, so implementations should return quickly.
     */
    void dispatch(BroadcastReceiver port, Intent intent);
}
