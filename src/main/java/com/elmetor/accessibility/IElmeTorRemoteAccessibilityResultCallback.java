package com.elmetor.accessibility;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Hears the result of an action asked of the accessibility service by another app, as a
 * Constants.PerformActionErrorCode ordinal (remote interface; in-process callers get the Stub
 * itself).
 */
public interface IElmeTorRemoteAccessibilityResultCallback extends IInterface {

    void onResult(int result) throws RemoteException;

    abstract class Stub extends Binder implements IElmeTorRemoteAccessibilityResultCallback {
        private static final String DESCRIPTOR = "com.elmetor.accessibility.IElmeTorRemoteAccessibilityResultCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IElmeTorRemoteAccessibilityResultCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IElmeTorRemoteAccessibilityResultCallback ? (IElmeTorRemoteAccessibilityResultCallback) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
