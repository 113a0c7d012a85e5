/*
 * Supplies the config framework with this module's storage items: each getItems call builds a new
 * StorageSettings bound to the application context and returns it as the only entry of a fresh
 * list.
 */
package com.zenrivio.sc.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Provides the storage clean configuration storage.
 *
 */
public final class SCStorageAgent implements StorageItemProvider {
    private Context appContext = null;
 
    public SCStorageAgent(Context context, AttributeSet attrs) {
        // Keeps the application context rather than the passed one, so the agent holds no activity
        // or view context; attrs is ignored.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Collection<StorageItem> getItems() {
        final Collection<StorageItem> items = new LinkedList<StorageItem>();
        StorageSettings item = new StorageSettings(this.appContext);
        items.add(item);
        return items;
    }
}
