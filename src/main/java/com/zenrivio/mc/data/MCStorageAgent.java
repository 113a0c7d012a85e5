/*
 * Supplies this module's storage items to the config framework; each getItems call builds a new
 * list holding one fresh ConfigStorage over the application context.
 */
package com.zenrivio.mc.data;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class MCStorageAgent implements StorageItemProvider {
	private Context appContext;

	public MCStorageAgent(Context context, AttributeSet attributeSet) {
		super();
		// The application context outlives any activity, so each ConfigStorage built from it does
		// not hold an activity.
		appContext = context.getApplicationContext();
	}

	@Override
	public Collection<StorageItem> getItems() {
		Collection<StorageItem> items = new LinkedList<StorageItem>();
		items.add(new ConfigStorage(appContext));
		return items;
	}
}
