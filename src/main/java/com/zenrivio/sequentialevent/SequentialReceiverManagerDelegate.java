package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;

/**
 * This class implements a delegate class to send broadcasts.
 */
public class SequentialReceiverManagerDelegate implements BroadcastDispatcher {
    public SequentialReceiverManagerDelegate(Context context) {
        FrameworkManager frameworkManager = FrameworkManager.getInstance(context);
        // Null when no delegate is registered under this key; the cast fails if the delegate does
        // not implement this interface.
        manager = (BroadcastDispatcher) frameworkManager.findDelegate("mfe.sequential-receiver");

        if (manager == null) {
            DebugLog.warn(_TAG, "Implementation not found.");
        }
    }

    /**
     * This method dispatches a broadcast through the registered implementation.
     * 
     * @param port the broadcast port
     * @param intent the broadcast intent
     */
    @Override
    public void dispatch(BroadcastReceiver port, Intent intent) {
        if (manager != null) {
            manager.dispatch(port, intent);
        } else {
            DebugLog.warn(_TAG, "dispatchBroadcast() do nothing.");
        }
    }

    private final BroadcastDispatcher manager;
    private static final String _TAG = "SequentialReceiverManagerDelegate";
}
