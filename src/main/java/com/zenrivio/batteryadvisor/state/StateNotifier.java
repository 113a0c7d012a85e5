/*
 * Holds one process-wide registry of state-change listeners and calls them when notifyListeners
 * runs; it also writes the manual-extend time to BaConfig.
 */
package com.zenrivio.batteryadvisor.state;

import android.content.Context;

import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;

public class StateNotifier {

    public static interface Listener {
        public void onStateChanged();
    }

    private static volatile StateNotifier instance = null;
    private ItemCollection<Listener> m_listeners = new UniqueItemList<Listener>();
    private Context m_context = null;

    private StateNotifier(Context context) {
        // The application context is kept, so the long-lived singleton does not hold the caller's
        // context.
        m_context = context.getApplicationContext();
    }

    /**
     * Returns null for a null context. Otherwise it creates the single instance once, under
     * double-checked locking on the volatile field, so contexts passed in later calls are ignored.
     */
    public static StateNotifier getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            synchronized (StateNotifier.class) {
                if (instance == null) {
                    instance = new StateNotifier(context);
                }
            }
        }
        return instance;
    }

    public void addListener(Listener listener) {
        m_listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }

    public void setLastExtendManual(long time) {
        BaConfig.setLong(m_context, "last extend manual", time);
    }

    public void notifyListeners() {
        // Each listener is called on the calling thread, taken from the list's snapshot.
        for (Listener listener : m_listeners.snapshot()) {
            listener.onStateChanged();
        }
    }
}
