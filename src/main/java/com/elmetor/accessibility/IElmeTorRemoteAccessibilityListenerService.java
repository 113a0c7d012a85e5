/*
 * Binder contract through which receivers register and unregister for the service's events. Stub
 * attaches itself under DESCRIPTOR, and asInterface resolves only that in-process object.
 */
package com.elmetor.accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Service that passes its accessibility events on to registered receivers (remote interface;
 * in-process callers get the Stub itself).
 */
public interface IElmeTorRemoteAccessibilityListenerService extends IInterface {

    void registerCallback(IElmeTorRemoteAccessibilityEventReceiver callback) throws RemoteException;

    void unregisterCallback(IElmeTorRemoteAccessibilityEventReceiver callback) throws RemoteException;

    abstract class Stub extends Binder implements IElmeTorRemoteAccessibilityListenerService {
        /**
         * The string differs from the receiver's descriptor, so a receiver's binder passed to
         * asInterface here gives null.
         */
        private static final String DESCRIPTOR = "com.elmetor.accessibility.IElmeTorRemoteAccessibilityListenerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IElmeTorRemoteAccessibilityListenerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Only a binder in this process attached under this descriptor passes the instanceof
            // test; any other binder, remote or not, yields null.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IElmeTorRemoteAccessibilityListenerService ? (IElmeTorRemoteAccessibilityListenerService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
