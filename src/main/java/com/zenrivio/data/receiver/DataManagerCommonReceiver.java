package com.zenrivio.data.receiver;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.framework.PostponableReceiver;

import java.util.LinkedList;

/**
 * Common receiver that forwards received broadcasts to the registered callbacks.
 */
public class DataManagerCommonReceiver extends PostponableReceiver {

    /**
     * Broadcast receiver callback
     */
    public interface ReceiverCallback {

        /**
         * when receive a broadcast.
         * @param context the context
         * @param intent the intent
         */
        public abstract void onReceive(Context context, Intent intent);

    }

    @Override
    public void onPostponedReceive(Context context, Intent intent) {
        // Iterates a snapshot so callbacks may add or remove listeners during dispatch without a
        // ConcurrentModificationException, and the lock is not held while callbacks run.
        Object[] arrays = copyListeners();

        for (Object o : arrays) {
            ((ReceiverCallback)o).onReceive(context, intent);
        }
    }

    /**
     * Static, so the registration list is shared by every receiver instance and outlives any
     * single broadcast.
     */
    private static final LinkedList<ReceiverCallback> listeners = new LinkedList<ReceiverCallback>();

    /**
     * Add a callback.
     * @param listener the callback to add, ignored if already registered
     */
    public static void addListener(ReceiverCallback listener) {
        synchronized (listeners) {
                // Keeps each callback registered at most once, so it is never invoked twice for
                // one broadcast.
                if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }
    
    /**
     * remove a callback.
     * @param listener the callback to remove
     */
    public static void removeListener(ReceiverCallback listener) {
        synchronized (listeners) {
        	listeners.remove(listener);
        }
    }

    /**
     * Copies under the same lock used by add and remove, so the snapshot is never taken
     * mid-update.
     */
    private static Object[] copyListeners() {
        synchronized(listeners) {
            Object[] arrays = listeners.toArray();
            return arrays;
        }
    }

}
