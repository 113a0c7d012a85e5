/*
 * Supplies the storage layer with one item, a SharePrefs with id "share.cfg", the same id the
 * SharePrefs static helpers look up. getItems builds a fresh list and item on every call.
 */
package com.zenrivio.share.manager;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;

import java.util.Collection;
import java.util.LinkedList;

public final class ShareStorageAgent implements StorageItemProvider {
	// The reference to application context
	private Context appContext = null;

	public ShareStorageAgent(Context context, AttributeSet attrs) {
		appContext = context.getApplicationContext();
	}

	@Override
	public Collection<StorageItem> getItems() {
		Collection<StorageItem> items = new LinkedList<StorageItem>();

		// Shared preference for application
		items.add(new SharePrefs(appContext, "share.cfg"));

		return items;
	}
}
