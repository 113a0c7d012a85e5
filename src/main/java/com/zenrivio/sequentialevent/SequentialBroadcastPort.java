package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class implements a placeholder of broadcast receiver for registration.
 *  
 * It is not supposed to be subclassed by developers.
 */
public class SequentialBroadcastPort extends BroadcastReceiver {
    /**
     * A fresh delegate per broadcast looks up the registered implementation; if none exists the
     * broadcast is dropped with a warning.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        SequentialReceiverManagerDelegate delegate = new SequentialReceiverManagerDelegate(context);
        delegate.dispatch(this, intent);
    }
}
