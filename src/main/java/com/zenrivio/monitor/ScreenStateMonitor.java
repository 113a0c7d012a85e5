package com.zenrivio.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.Analyzer;

/** Notifies registered listeners when the screen state changes between on/interactive and off/non-interactive. */
public final class ScreenStateMonitor {

    /** Handles screen state changes. */
    public static interface ScreenListener {

        /** Called when the screen state changes. */
        public void onStateChanged(boolean screenOn);
    }

    private static volatile ScreenStateMonitor instance;
    private final UniqueItemList<ScreenListener> listeners = new UniqueItemList<ScreenListener>(4);
    private boolean screenOn;

    /**
     * The receivers use the given context. Registering with a short-lived Activity context would
     * leak it, since nothing here unregisters them.
     */
    private ScreenStateMonitor(Context context) {
        synchronized (this) {
            context.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    onScreenStateChanged(true);
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_ON));

            context.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    onScreenStateChanged(false);
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF));

            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Initial state, used until the first broadcast arrives.
            screenOn = power.isScreenOn();
        }
    }

    /** Gets the instance of the singleton. */
    public static ScreenStateMonitor getInstance(Context context) {
        // Double-checked locking, valid because instance is volatile.
        if (null == instance) {
            synchronized (ScreenStateMonitor.class) {
                if (null == instance) {
                    instance = new ScreenStateMonitor(context);
                }
            }
        }
        return instance;
    }

    /**
     * Registers a listener for the screen state change events. Returns the
     * current state of the screen.
     */
    public boolean addListener(ScreenListener listener) {
        listeners.add(listener);

        synchronized (this) {
            return screenOn;
        }
    }

    /**
     * Removes a listener for the screen state change events.
     */
    public void removeListener(ScreenListener listener) {
        listeners.remove(listener);
    }

    /** Dispatches the screen state change event to the registered listeners. */
    private void onScreenStateChanged(boolean screeOn) {
        final long token = Analyzer.beginTrace("ScreenStateMonitor.onScreenStateChanged()");
        synchronized (this) {
            screenOn = screeOn;
        }
        for (ScreenListener listener : listeners.snapshot()) {
            listener.onStateChanged(screeOn);
        }
        Analyzer.endTrace("ScreenStateMonitor.onScreenStateChanged()", token);
    }
}
