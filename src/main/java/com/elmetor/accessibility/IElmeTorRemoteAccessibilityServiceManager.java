package com.elmetor.accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What another app may ask of the accessibility service: turn its component on or off, show the
 * system page, run a script (remote interface; in-process callers get the Stub itself).
 */
public interface IElmeTorRemoteAccessibilityServiceManager extends IInterface {

    void enableComponentState(int state, int flag) throws RemoteException;

    void showSystemPageAfter(long delay) throws RemoteException;

    void performAction(String command, int timeout, IElmeTorRemoteAccessibilityResultCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IElmeTorRemoteAccessibilityServiceManager {
        private static final String DESCRIPTOR = "com.elmetor.accessibility.IElmeTorRemoteAccessibilityServiceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IElmeTorRemoteAccessibilityServiceManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IElmeTorRemoteAccessibilityServiceManager ? (IElmeTorRemoteAccessibilityServiceManager) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
