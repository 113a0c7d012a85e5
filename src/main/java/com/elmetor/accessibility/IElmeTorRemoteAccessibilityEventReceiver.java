/*
 * Binder contract for four callbacks: an event passed as a string, service connection, a gesture
 * code and a key event type. Stub attaches itself under DESCRIPTOR in its constructor, so
 * asInterface on its own binder in this process gives back the Stub.
 */
package com.elmetor.accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receiver of accessibility events passed on by an accessibility service of another package
 * (remote interface; in-process callers get the Stub itself).
 */
public interface IElmeTorRemoteAccessibilityEventReceiver extends IInterface {

    void onAccessibilityEventReceived(String event) throws RemoteException;

    void onAccessibilityServiceConnected() throws RemoteException;

    void onGestureReceived(int gesture) throws RemoteException;

    void onKeyEventReceived(int type) throws RemoteException;

    abstract class Stub extends Binder implements IElmeTorRemoteAccessibilityEventReceiver {
        private static final String DESCRIPTOR = "com.elmetor.accessibility.IElmeTorRemoteAccessibilityEventReceiver";

        /**
         * Records this Stub under DESCRIPTOR; asInterface finds it only after this has run.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IElmeTorRemoteAccessibilityEventReceiver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface only returns an object attached in this process under this exact
            // DESCRIPTOR. No proxy is built here, so for any other binder the instanceof test
            // fails and the result is null.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IElmeTorRemoteAccessibilityEventReceiver ? (IElmeTorRemoteAccessibilityEventReceiver) local : null;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder, so passing asBinder() to another caller in this process
            // leads back to this object.
            return this;
        }
    }
}
