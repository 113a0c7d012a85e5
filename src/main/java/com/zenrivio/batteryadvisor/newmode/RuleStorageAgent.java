/*
 * Supplies RuleStorage items for the base and customized rule stores, both bound to the
 * application context; getItems builds new objects on every call.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class RuleStorageAgent implements StorageItemProvider {
    private Context mContext = null;

    public RuleStorageAgent(Context context, AttributeSet attrs) {
        // Only the application context is kept, and the attribute set is not read.
        mContext = context.getApplicationContext();
    }

    @Override
    public Collection<StorageItem> getItems() {
        Collection<StorageItem> storageItems = new LinkedList<StorageItem>();
        storageItems.add(new RuleStorage(mContext, "com.zenrivio.batteryadvisor.rules"));
        storageItems.add(new RuleStorage(mContext, "com.zenrivio.batteryadvisor.rules.customized"));
        return storageItems;
    }
}
