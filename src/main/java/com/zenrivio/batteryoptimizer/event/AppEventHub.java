/*
 * Process-wide event bus that passes a package name and an integer event type to registered
 * listeners. It also has one deferred slot that holds a single event. Callers either publish at
 * once, or store an event with setPending and later call flushPending, which delivers it once the
 * running-app check no longer reports the package. The listener list is a plain ArrayList with no
 * locking of its own.
 */
package com.zenrivio.batteryoptimizer.event;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;

import java.util.ArrayList;
import java.util.List;

public class AppEventHub {

    private List<Listener> listeners;
    private static AppEventHub instance;
    /**
     * Guards only the first creation inside getInstance; later calls return the cached instance
     * without locking.
     */
    private static Object lock = new Object( );

    private String pendingPackage;
    private int pendingValue;

    public interface Listener {
        void onEvent( String pkg, int type );
    }

    private AppEventHub( ) {
        listeners = new ArrayList<Listener>( );
    }

    public static AppEventHub getInstance( ) {
        if ( null == instance ) {
            synchronized (lock) {
                if ( null == instance ) {
                    instance = new AppEventHub( );
                }
            }
        }
        return instance;
    }

    public void addListener( Listener listener ) {
        listeners.add( listener );
    }

    public void removeListener( Listener listener ) {
        listeners.remove( listener );
    }

    public void publish( String pkg, int type ) {
        notifyListeners( pkg, type );
    }

    public void notifyListeners( String pkg, int type ) {
        // Listeners run in the order they were added. If one throws, later ones get nothing, and
        // the exception reaches the caller of publish or flushPending.
        for ( Listener l : listeners ) {
            l.onEvent( pkg, type );
        }
    }

    /**
     * Replaces any earlier pending event, so only the latest package and value are kept.
     */
    public void setPending( String pkg, int value ) {
        pendingPackage = pkg;
        pendingValue = value;
    }

    // Delivers the stored event once the pending package is no longer running.
    public void flushPending( Context context ) {
        // A null or empty package, or a value of zero or less, means nothing is pending. After a
        // flush the value is -1, so a second call returns here.
        if ( TextUtils.isEmpty( pendingPackage ) || pendingValue <= 0) {
            return;
        }
        // While the app still runs, the event stays stored and a later call tries again.
        if ( ApplicationUtils.isAppRunning( context, pendingPackage ) ) {
            return;
        }

        notifyListeners( pendingPackage, pendingValue );

        // The slot is cleared only after delivery.
        pendingPackage = null;
        pendingValue = -1;
    }
}
