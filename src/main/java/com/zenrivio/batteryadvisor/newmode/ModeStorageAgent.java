/*
 * Supplies the storage items that hold mode data: ModeStorage items for the base and customized
 * mode stores and a SortedModeStorage for the restore store, all bound to the application context.
 * getItems creates new item objects on every call, so callers never share instances through this
 * provider.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class ModeStorageAgent implements StorageItemProvider {
    private Context mContext = null;

    public ModeStorageAgent(Context context, AttributeSet attrs) {
        mContext = context.getApplicationContext();
    }

    @Override
    public Collection<StorageItem> getItems() {
        Collection<StorageItem> storageItems = new LinkedList<StorageItem>();
        storageItems.add(new ModeStorage(mContext, "com.zenrivio.batteryadvisor.mode"));
        storageItems.add(new ModeStorage(mContext, "com.zenrivio.batteryadvisor.mode.customized"));
        storageItems.add(new SortedModeStorage(mContext, "com.zenrivio.batteryadvisor.mode.restore"));
        return storageItems;
    }
}
