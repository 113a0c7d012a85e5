/*
 * Keeps one lazily created registry of report listeners and hands each BatteryReportEvent to every
 * listener registered when notifyListeners is called. Listeners may be added or removed from any
 * thread. notifyListeners passes the event through dispatch, which calls onReport on each listener
 * in registration order.
 */
package com.zenrivio.batteryadvisor.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportNotifier {

    private static ReportNotifier instance;
    /**
     * Synchronized list, so adding and removing from different threads does not corrupt it.
     * Dispatch iterates over a copy, so changes during dispatch do not disturb it.
     */
    private List<Listener> listeners = Collections.synchronizedList(new ArrayList<Listener>());

    /**
     * Synchronized so that two threads calling this for the first time cannot each create their
     * own instance.
     */
    public static synchronized ReportNotifier getInstance() {
        if (null == instance) {
            instance = new ReportNotifier();
        }
        return instance;
    }

    private ReportNotifier() {

    }

    /**
     * Null listeners and ones already present (compared by equals) are ignored, so registering the
     * same listener again has no effect.
     */
    public void addListener(Listener listener) {
        if (listener != null && null != listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {
        if (listener != null && null != listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    public void notifyListeners(BatteryReportEvent event) {
        dispatch(event);
    }

    private void dispatch(BatteryReportEvent event) {
        for (Listener listener : new ArrayList<Listener>(listeners)) {
            listener.onReport(event);
        }
    }

    public interface Listener {
        void onReport(BatteryReportEvent event);
    }

}
