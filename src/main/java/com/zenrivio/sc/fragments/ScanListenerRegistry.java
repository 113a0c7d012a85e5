/*
 * Fans scan progress reports out to registered listeners through one lazily created shared
 * registry. The listener list is synchronized and rejects null or already-registered listeners,
 * and each report goes to every listener in a snapshot of that list.
 */
package com.zenrivio.sc.fragments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanListenerRegistry {

    private static ScanListenerRegistry instance = null;

    /**
     * Synchronizing the lazy check keeps concurrent first callers from each creating their own
     * registry.
     */
    public static synchronized ScanListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ScanListenerRegistry();
        }
        return instance;
    }

    public interface ScanListener {
        void onProgress(String scanType, long dataSize);
    }

    private List<ScanListener> listeners;

    private ScanListenerRegistry() {

        listeners = Collections.synchronizedList(new ArrayList<ScanListener>());
    }

    public void notifyProgress(String scanType, long values) {
        dispatchProgress(scanType, values);
    }

    public void addListener(ScanListener listener) {
        if (listener != null && listeners != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ScanListener listener) {
        if (listener != null && listeners != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    private void dispatchProgress(String type, long progress) {
        // Iterating a copy lets a listener add or remove listeners from inside onProgress without
        // disturbing the loop.
        for (ScanListener listener : new ArrayList<ScanListener>(listeners)) {
            listener.onProgress(type, progress);
        }
    }

}
