/*
 * Supplies the referrer and configuration branding stores as storage items for the storage
 * framework, each built on the application context; the attribute set is not used.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DynamicBrandingStorageAgent implements StorageItemProvider {
    private final Context context;

    public DynamicBrandingStorageAgent(Context ctx, AttributeSet attr) {
        context = ctx.getApplicationContext();
    }

    @Override
    public Collection<StorageItem> getItems() {
        // Fresh store instances are built on every call.
        List<StorageItem> items = new ArrayList<StorageItem>(2);
        items.add(new BrandingReferrerStore(context));
        items.add(new BrandingConfigStore(context));
        return items;
    }
}
