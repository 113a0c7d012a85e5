/*
 * Broadcasts a change notification synchronously, on the calling thread, to registered
 * VoidCallback observers. The observers are kept in a UniqueItemList. Dispatch iterates the
 * collection's snapshot() rather than the live collection.
 */
package com.zenrivio.utils;

import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;

public class SyncChangeObservable<T extends VoidCallback> {
    private final ItemCollection<VoidCallback> observers;
    
    public SyncChangeObservable() {
        observers = new UniqueItemList<VoidCallback>();
    }
    
    @SuppressWarnings("unchecked")
    public void addObserver(T observer) {
        observers.add(observer);
    }
    
    @SuppressWarnings("unchecked")
    public void removeObserver(T observer) {
        observers.remove(observer);
    }
    
    public void onChanged() {
        for (VoidCallback ob : observers.snapshot()) {
            try {
                ob.onChanged();
            } catch (Exception e) {
                DebugLog.warnThrowable("SyncChangeObservable", "dispatchChange()", e);
            }
        }
    }
}
