/*
 * Runs one-time app setup on a background thread started when the singleton is first created. It
 * populates default data, schedules the alarm receiver and, when no UUID is stored, creates one
 * and copies training-label assets into the files directory with it. State moves NONE,
 * IN_PROGRESS, COMPLETED, and each change is pushed to registered listeners under a shared lock.
 */
package com.zenrivio.notifyassist.initializers;

import android.content.Context;

import com.zenrivio.crypto.AssetCopier;
import com.zenrivio.notifyassist.broadcastreceivers.AlarmReceiver;
import com.zenrivio.notifyassist.datastore.DefaultDataPopulator;
import com.zenrivio.notifyassist.util.ClassifierPaths;
import com.zenrivio.notifyassist.util.NotifUtils;
import com.zenrivio.notifyassist.util.Prefs;

import java.util.ArrayList;

public class AppInitializer implements Runnable {

    private static String TAG = AppInitializer.class.getSimpleName();

    private final Object lock = new Object();

    private Context appContext;
    private AppInitializerState state = AppInitializerState.NONE;
    private ArrayList<StateListener> listeners;

    private static AppInitializer instance = null;

    private AppInitializer() {
        listeners = new ArrayList<>(3);
    }

    private AppInitializer(Context context) {
        this();
        this.appContext = context;
    }

    /**
     * Synchronized so concurrent first calls create one instance and start one setup thread; the
     * context passed on later calls is ignored.
     */
    public static synchronized AppInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new AppInitializer(context);
            instance.startThread();
        }
        return instance;
    }

    private void startThread() {
        Thread thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        setState(AppInitializerState.IN_PROGRESS);

        DefaultDataPopulator populator = new DefaultDataPopulator();
        populator.populateDefaults(appContext);
        AlarmReceiver.schedule(appContext);

        AssetCopier assetCopier = new AssetCopier(appContext);

        // resetUuid runs before the copy so that Prefs.getUuid hands the newly created value to
        // copyAssetsDir.
        if(!Prefs.hasUuid(appContext)){
            NotifUtils.resetUuid(appContext);

            assetCopier.copyAssetsDir(ClassifierPaths.trainLabelsPath,
                    appContext.getFilesDir() + "/" + ClassifierPaths.trainLabelsPath,
                    "YOUR_ASSET_KEY",
                    Prefs.getUuid(appContext));
        }


        setState(AppInitializerState.COMPLETED);
    }

    /**
     * The write and the broadcast share the lock used by addListener, so a listener cannot
     * register between them and miss COMPLETED.
     */
    private void setState(AppInitializerState state) {
        synchronized (lock) {
            this.state = state;
            notifyListeners();
        }
    }

    public AppInitializerState getState() {
        return state;
    }

    /**
     * After completion the listener is called once at once and never stored; before it, the
     * listener is kept once, with duplicates skipped through contains.
     */
    public void addListener(StateListener listener) {
        synchronized (lock) {
            if (state == AppInitializerState.COMPLETED) {
                listener.onStateChanged(state);
            } else {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    public void removeListener(StateListener listener) {
        synchronized (lock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    private void notifyListeners() {

        // Callbacks run on the calling thread while the lock is held, so they block addListener
        // and removeListener until they return.
        synchronized (lock) {
            for (StateListener listener : listeners) {
                listener.onStateChanged(state);
            }
        }
    }

    public enum AppInitializerState {
        NONE, IN_PROGRESS, COMPLETED
    }

    public interface StateListener {
        void onStateChanged(AppInitializerState state);
    }
}
