/*
 * Holds one process-wide memory percentage and pushes each new value to registered listeners.
 * setPercentage stores the value and calls every listener at once on the caller's thread, even
 * when the value is unchanged. The listener list is guarded by locking on the list itself, and
 * duplicates are allowed, so a listener added twice is called twice per update. There is no
 * getter, so a listener added later only hears the next value set.
 */
package com.zenrivio.batteryadvisor.mc;

import java.util.ArrayList;
import java.util.List;

public class MemoryPercentageRegistry {

    public interface PercentageListener {
        void onPercentage(int percentage);
    }

    private int percentage;
    private List<PercentageListener> listeners;
    private static MemoryPercentageRegistry instance;
    private static Object lock = new Object();

    private MemoryPercentageRegistry() {
        listeners = new ArrayList<PercentageListener>();
    }

    /**
     * The instance is created lazily, with the null check repeated under the lock so two threads
     * cannot each create one.
     */
    public static MemoryPercentageRegistry getInstance() {
        if(instance == null) {
            synchronized (lock) {
                if(instance == null) {
                    instance = new MemoryPercentageRegistry();
                }
            }
        }

        return instance;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
        notifyPercentage();
    }

    public void addListener(PercentageListener listener) {
        if(listeners != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice stays
     * registered once.
     */
    public void removeListener(PercentageListener listener) {
        if(listeners != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Iterates over a copy taken under the lock, so the list may change during a notify.
     */
    private void notifyPercentage() {
        List<PercentageListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<PercentageListener>(listeners);
        }
        for(PercentageListener listener : snapshot) {
            listener.onPercentage(percentage);
        }
    }
}
