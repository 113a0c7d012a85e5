/*
 * Routes values to listeners registered under an integer id and delivers them on the main thread.
 * Listeners are stored per id in a SparseArray guarded by listenersLock. notifyListeners copies
 * the current list under that lock and calls each listener outside it. It runs inline when already
 * on the main thread and otherwise posts to a Handler on the main looper.
 */
package com.zenrivio.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * <p>
 * <strong>CallbackDispatcher</strong> is a helper class to dispatch method calls in the main thread. The actual
 * method call is determined by the caller.
 * </p>
 */
public class CallbackDispatcher {

    public interface ValueListener {
        public void onValue(String tag, int type, Object value);
    }

    private static Object instanceLock = new Object();

    private static volatile CallbackDispatcher instance;

    private Object listenersLock = new Object();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Registered listeners, keyed by id. */
    private SparseArray<ArrayList<ValueListener>> listeners = new SparseArray<ArrayList<ValueListener>>();

    /**
     * Gets the singleton instance of the callback dispatcher.
     *
     * @return the instance
     */
    public static CallbackDispatcher getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new CallbackDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Null listeners are ignored, and a listener already in the id's list is not added twice. The
     * per-id list is created on first use.
     */
    public void registerListener(int id, ValueListener valueListener) {
        if (valueListener != null) {
            synchronized (listenersLock) {
                ArrayList<ValueListener> list = listeners.get(id);
                if (list == null) {
                    list = new ArrayList<CallbackDispatcher.ValueListener>();
                    listeners.put(id, list);
                }
                if (!list.contains(valueListener)) {
                    list.add(valueListener);
                }
            }
        }
    }

    /**
     * The per-id list stays in the array even when it becomes empty.
     */
    public void unregisterListener(int id, ValueListener valueListener) {
        if (valueListener != null) {
            synchronized (listenersLock) {
                ArrayList<ValueListener> list = listeners.get(id);
                if (list != null) {
                    list.remove(valueListener);
                }
            }
        }
    }

    public void notifyListeners(final String tag, final int id, final Object object) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The copy lets listeners register or unregister from inside onValue without
                // altering this loop and without listenersLock being held during callbacks. A
                // listener removed after the copy but before its turn is still called once.
                ArrayList<ValueListener> list = new ArrayList<CallbackDispatcher.ValueListener>();
                synchronized (listenersLock) {
                    ArrayList<ValueListener> tempList = listeners.get(id);
                    if (tempList != null && tempList.size() > 0) {
                        list.addAll(tempList);
                    }
                }
                int listCount = list.size();
                for (int counter = 0; counter < listCount; counter++) {
                    ValueListener l = list.get(counter);
                    // The id is passed as the type argument of onValue.
                    l.onValue(tag, id, object);
                }
            }
        };
        // On the main thread, delivery is synchronous, so every listener has run before
        // notifyListeners returns. From other threads, the call returns at once and the runnables
        // run later in the order they were posted.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

}
