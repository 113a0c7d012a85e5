package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This class encapsulate broadcast subscribers.
 */
abstract /*package*/ class BroadcastSubscriber {
    public BroadcastSubscriber(IntentFilter filter) {
        this.filter = filter;
    }
    
    /**
     * Check whether the giving intent and data type matches the filter. A missing filter matches all.
     */
    public boolean matches(Intent intent, String mimeType) {
        // A negative match result means no match; a null filter accepts every intent.
        return filter == null || filter.match(intent.getAction(), mimeType, intent.getScheme(),
                        intent.getData(), intent.getCategories(), _TAG) >= 0;
    }
    
    /**
     * This method returns the broadcast receiver, or null if none is available.
     */
    abstract public BroadcastReceiver getReceiver();

    /**
     * Get priority from the filter. Zero is returned if no filter is assigned.
     */
    public int getPriority() {
        // Subscribers without a filter sort at priority 0, after any positive-priority filter.
        return filter != null ? filter.getPriority() : 0;
    }
    
    private final IntentFilter filter;
    
    private static final String _TAG = "SequentialBroadcastSubscriber";
}
