/*
 * Supplies the configuration layer with a single storage item, the "dm.cfg" settings store. It is
 * bound to the application context, and the attribute set is ignored.
 */
package com.zenrivio.data.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class DMStorageAgent implements StorageItemProvider {
	private Context appContext = null;

	public DMStorageAgent(Context context, AttributeSet parameters) {
		// Keeps the application context rather than the caller's context, so the agent does not
		// hold on to an activity.
		appContext = context.getApplicationContext();
	}

	@Override
	public Collection<StorageItem> getItems() {
		// A new list and a new settings object are built on every call.
		LinkedList<StorageItem> items = new LinkedList<StorageItem>();
		items.add(new DataStorageSettings(appContext));
		return items;
	}

}
