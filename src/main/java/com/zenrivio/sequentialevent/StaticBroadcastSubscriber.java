/*
 * Represents one declared receiver class together with its filter, and creates a fresh receiver
 * instance by reflection each time one is needed; equality and hashing use only the receiver
 * class.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.zenrivio.debug.DebugLog;

/**
 * This class represents a statically declared broadcast receiver.
 */
/*package*/ final class StaticBroadcastSubscriber extends BroadcastSubscriber {
    public StaticBroadcastSubscriber(Class<? extends BroadcastReceiver> receiverClass, IntentFilter filter) {
        super(filter);
        this.receiverClass = receiverClass;
    }
    
    /**
     * Calls the no-argument constructor on every call, so no receiver instance outlives a single
     * delivery. Instantiation failures are logged and return null, which deliverNext skips.
     */
    @Override
    public BroadcastReceiver getReceiver() {
        BroadcastReceiver receiver = null;
        
        try {
            receiver = receiverClass.newInstance();
        } catch (Exception e) {
            DebugLog.warnThrowable(_TAG, "getReceiver()", e);
        }
        
        return receiver;
    }
    
    @Override
    public boolean equals(Object other) {
        // The filter is ignored, so two subscribers for the same class with different filters are
        // equal.
        return this == other ||
                other != null && other instanceof StaticBroadcastSubscriber &&
                 receiverClass == ((StaticBroadcastSubscriber)other).receiverClass;        
    }
    
    @Override
    public int hashCode() {
        return this.receiverClass.hashCode();
    }
    
    private Class<? extends BroadcastReceiver> receiverClass;
    
    private static final String _TAG = "StaticBroadcastSubscriber";
}
