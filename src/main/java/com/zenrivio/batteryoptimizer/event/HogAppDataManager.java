/*
 * Keeps the latest extension time and size and pushes them to registered hog listeners, and
 * separately relays integer status values to time listeners without storing them. One process-wide
 * instance is created lazily through getInstance. Both listener lists are synchronized lists. Each
 * notification loops over a copy of its list, so listeners can register or unregister from another
 * thread or from inside a callback while a notification is running.
 */
package com.zenrivio.batteryoptimizer.event;

import android.util.Log;

import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HogAppDataManager {
    private List<HogAppListener> hogListeners;
    private List<TimeListener> timeListeners;
    private int extendTime;
    private int size;
    private static HogAppDataManager instance;
    private static String tag = "HogAppDataServer";
    private static Object lock = new Object();

    private HogAppDataManager() {
        // Synchronized wrappers let add and remove run from different threads without corrupting
        // the lists.
        hogListeners = Collections.synchronizedList(new ArrayList<HogAppListener>());
        timeListeners = Collections.synchronizedList(new ArrayList<TimeListener>());
    }

    public static HogAppDataManager getInstance() {
        if (null == instance) {
            // The null check is repeated inside the lock so that two threads that both saw null
            // before locking still create only one instance.
            synchronized (lock) {
                if (null == instance) {
                    instance = new HogAppDataManager();
                }
            }
        }
        return instance;
    }

    public void addHogListener(HogAppListener listener) {
        hogListeners.add(listener);
    }

    public void removeHogListener(HogAppListener listener) {
        hogListeners.remove(listener);
    }

    public void updateExtension(int extendTime, int size) {
        if (DebugLog.isLoggable(tag, Log.DEBUG)) {
            DebugLog.debug("updatehogApps", "extendTime=" + extendTime + ";size = " + size);
        }
        this.extendTime = extendTime;
        this.size = size;
        // The fields are written before notifying, so every listener receives the new pair
        // synchronously on the caller's thread.
        notifyHogListeners();
    }

    private void notifyHogListeners() {
        // The loop runs over a snapshot. A listener that removes itself during its callback causes
        // no ConcurrentModificationException, and a listener added during the loop is not called
        // until the next update.
        for (HogAppListener l : new ArrayList<HogAppListener>(hogListeners)) {
            l.onHogUpdate(extendTime, size);
        }
    }

    public void addTimeListener(TimeListener listener) {
        timeListeners.add(listener);
    }

    public void removeTimeListener(TimeListener listener) {
        timeListeners.remove(listener);
    }

    /**
     * Unlike updateExtension, the status is not stored, so a listener registered later never sees
     * earlier values.
     */
    public void notifyTime(int status) {
        notifyTimeListeners(status);
    }

    private void notifyTimeListeners(int status) {
        for (TimeListener l : new ArrayList<TimeListener>(timeListeners)) {
            l.notifyState(status);
        }
    }

    public interface HogAppListener {
        void onHogUpdate(int extendTime, int size);
    }

    public interface TimeListener {
        void notifyState(int status);
    }

}
