/*
 * Forwards each ScheduleManager call to the implementation registered under "mfe.schedule", which
 * is looked up once in the constructor. When no implementation is found, each call logs a warning
 * and does nothing, and get returns null. The four-argument set stores the wake-lock flag in a
 * field before it forwards it.
 */
package com.zenrivio.schedule;

import android.content.Context;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;

/**
 * <code>ScheduleManagerDelegate</code> is a class that wraps the functionality
 * offered by the <code>ScheduleManager</code>.
 * 
 * @see ScheduleTrigger
 * @see ScheduleReminder
 * @see ScheduleManager
 */
public final class ScheduleManagerDelegate implements ScheduleManager {
    private ScheduleManager manager;
    /**
     * Only the four-argument set writes this field, and the three-argument set neither reads it
     * nor passes it on.
     */
    private boolean needWakeLock = true;

    public ScheduleManagerDelegate(Context ctx) {
        // The lookup runs only here, so an implementation registered after this object is built is
        // never used by it.
        manager = (ScheduleManager) FrameworkManager.getInstance(ctx).findDelegate(
                "mfe.schedule");
        if (manager == null) {
            DebugLog.warn("ScheduleManagerDelegate", "Implementation not found.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(String uri, ScheduleTrigger trigger, ScheduleReminder reminder,
            boolean needWakeLock) {
        boolean bIsLoggable = DebugLog.isLoggable("Wake_lock", 0);
        if (bIsLoggable) {
            DebugLog.debug("wake_lock", "ScheduleManagerDelegate needWakeLock=" + needWakeLock);
        }
        this.needWakeLock = needWakeLock;
        if (null != manager) {
            manager.set(uri, trigger, reminder, this.needWakeLock);
        } else {
            DebugLog.warn("ScheduleManagerDelegate", "set() do nothing.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(String uri, ScheduleTrigger trigger, ScheduleReminder reminder) {
        if (null != manager) {
            // This form forwards no wake-lock flag, so that choice is left to the implementation.
            manager.set(uri, trigger, reminder);
        } else {
            DebugLog.warn("ScheduleManagerDelegate", "set() do nothing.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(String uri) {
        if (null != manager) {
            manager.remove(uri);
        } else {
            DebugLog.warn("ScheduleManagerDelegate", "delete() do nothing.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScheduleEntry get(String uri) {
        // Starts as null so that a missing implementation gives the same result as a missing
        // entry.
        ScheduleEntry entry = null;
        if (null != manager) {
            entry = manager.get(uri);
        } else {
            DebugLog.warn("ScheduleManagerDelegate", "get() returing null.");
        }
        return entry;
    }
}
