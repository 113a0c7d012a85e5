/*
 * Shares the current KillableProcess and a kill-start signal between parts of the memory screen.
 * setKiller stores the process and passes it to every listener, while startKill only tells
 * listeners to begin and carries no data, so listeners keep the process from onKillerSet
 * themselves. Listeners are kept in a list guarded by locking on the list, duplicates are allowed,
 * and all callbacks run on the caller's thread.
 */
package com.zenrivio.batteryadvisor.mc;

import com.zenrivio.cleaner.memory.ProcessKiller;

import java.util.ArrayList;
import java.util.List;

public class ProcessKillerRegistry {

    public interface KillerListener {
        void onKillerSet(ProcessKiller.KillableProcess killer);
        void onKillStart();
    }

    private ProcessKiller.KillableProcess killer;
    private List<KillerListener> listeners;
    /**
     * volatile makes the instance written under the lock visible to threads doing the first,
     * unlocked null check.
     */
    private static volatile ProcessKillerRegistry instance;
    private static Object lock = new Object();

    private ProcessKillerRegistry() {
        listeners = new ArrayList<KillerListener>();
    }

    public static ProcessKillerRegistry getInstance() {
        if(instance == null) {
            synchronized (lock) {
                if(instance == null) {
                    instance = new ProcessKillerRegistry();
                }
            }
        }

        return instance;
    }

    /**
     * A null killer is stored and passed on like any other value.
     */
    public void setKiller(ProcessKiller.KillableProcess killer) {
        this.killer = killer;
        notifyKillerSet();
    }

    /**
     * startKill neither reads the stored killer nor checks that one was set.
     */
    public void startKill() {
        notifyKillStart();
    }

    public void addListener(KillerListener listener) {
        if(listeners != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(KillerListener listener) {
        if(listeners != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Iterates over a copy taken under the lock, so listeners may be added or removed during a
     * notify.
     */
    private void notifyKillerSet() {
        for(KillerListener listener : snapshotListeners()) {
            listener.onKillerSet(killer);
        }
    }

    private void notifyKillStart() {
        for(KillerListener listener : snapshotListeners()) {
            listener.onKillStart();
        }
    }

    /**
     * Both notify methods use this, so each event loops over its own copy, made while the lock is
     * held.
     */
    private List<KillerListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<KillerListener>(listeners);
        }
    }
}
