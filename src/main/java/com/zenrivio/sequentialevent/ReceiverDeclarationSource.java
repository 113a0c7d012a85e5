package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.List;

/**
 * This inflatable type provides receiver declarations.
 * 
 */
public interface ReceiverDeclarationSource {
    /**
     * This class contains declaration information of a broadcast receiver.
     * 
     * Some receivers may be registered in the same port component class. And a receiver can
     * declares multiple filters.
     * 
     * <p>
     * If no filter is declares, the <code>filter</code> instance member is null.
     */
    public final class ReceiverDeclaration {
        public ReceiverDeclaration(Class<? extends BroadcastReceiver> portClass,
                Class<? extends BroadcastReceiver> receiverClass, IntentFilter filter) {
            // Fields are public and mutable; a null filter means match-all.
            this. portClass = portClass;
            this. receiverClass = receiverClass;
            this. filter = filter;
        }
        
        /**
         * Broadcast receiver port component class inherited from BroadcastReceiver.
         */
        public Class<? extends BroadcastReceiver> portClass;
        
        /**
         * Broadcast receiver class that receives the broadcasts of {@link #portClass}.
         */
        public Class<? extends BroadcastReceiver> receiverClass;
        
        /** The receiver filter. */
        public IntentFilter filter;
    }
    
    List<ReceiverDeclaration> getReceiverDeclarations();
}
