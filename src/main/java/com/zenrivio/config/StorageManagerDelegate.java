/*
 * Resolves storages by name through a framework delegate registered under "mfe.storage", caching
 * the first one found in a static field for all later instances. When none is found, each
 * getStorage call returns a new SharedPrefsStorage for that name instead.
 */
package com.zenrivio.config;

import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.FrameworkManager;

public final class StorageManagerDelegate implements StorageLookup {

    private static volatile StorageLookup sharedDelegate = null;

    /**
     * Copied from the static cache at construction; a failed lookup is not cached, so the next
     * instance tries again.
     */
    private StorageLookup delegate = sharedDelegate;
    private Context context;

    public StorageManagerDelegate(Context context) {
        if (delegate == null) {
            delegate = (StorageLookup) FrameworkManager.getInstance(context).findDelegate("mfe.storage");
            if (delegate != null) {
                sharedDelegate = delegate;
            } else {
                DebugLog.warn("StorageManagerDelegate", "Implementation not found.");
                // The context is kept only in this branch, since it is used only by the fallback.
                this.context = context.getApplicationContext();
            }
        }
    }

    public StorageItem getStorage(String name) {
        if (delegate != null) {
            return delegate.getStorage(name);
        } else {
            if (DebugLog.isLoggable("StorageManagerDelegate", Log.WARN))
                DebugLog.warn("StorageManagerDelegate", "Returng dummy storage(" + name + ")");
            return new SharedPrefsStorage(context, name);
        }
    }
}
