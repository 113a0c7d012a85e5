/*
 * Process-wide registry that forwards progress values to registered ProgressListener objects.
 * reportProgress calls each listener's notifyState synchronously on the caller's thread, in
 * registration order; a listener added twice is called twice, and removeListener removes one
 * occurrence.
 */
package com.zenrivio.cleaner.image;

import java.util.ArrayList;
import java.util.List;

public class ScanImageServer {

    private static String TAG = "ScanImageServer";

    private static ScanImageServer instance;

    private static Object lock = new Object();

    private List<ProgressListener> listeners;


    private ScanImageServer() {
       this.listeners = new ArrayList<ProgressListener>();
    }

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static ScanImageServer getInstance() {
        if (instance == null) {
            synchronized (lock) {
                instance = new ScanImageServer();
            }
        }
        return instance;
    }

    public static interface ProgressListener {
        void notifyState(int post);
    }

    public void reportProgress(int state){
        dispatchProgress(state);
    }

    public void addListener(ProgressListener listener){
        this.listeners.add(listener);
    }

    public void removeListener(ProgressListener listener){
        this.listeners.remove(listener);
    }

    private void dispatchProgress(int state){
        for(ProgressListener listener : listeners){
            listener.notifyState(state);
        }
    }

}
