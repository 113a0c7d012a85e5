/*
 * Lists the app's named storage items and gives static typed access to any of them by name.
 * getItems returns one new instance of each of six storage classes, all built on the application
 * context. Each static helper resolves a storage by name through a new StorageManagerDelegate and
 * casts it to Storage before reading or writing.
 */
package com.zenrivio.batteryadvisor.storage;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.batteryadvisor.battery.FeedbackStorage;
import com.zenrivio.batteryadvisor.clouddata.CloudLookupConfig;
import com.zenrivio.batteryadvisor.clouddata.CloudReportConfig;
import com.zenrivio.batteryadvisor.clouddata.drainrate.DrainRateLookupCache;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.sync.CollectStore;

import java.util.Collection;
import java.util.LinkedList;

public final class BaStorageAgent implements StorageItemProvider {
	/**
	 * Holds the application context rather than the passed-in one, and every item built in
	 * getItems receives it.
	 */
	private Context appContext = null;
	public BaStorageAgent(Context context, AttributeSet attrs) {
		appContext = context.getApplicationContext();
	}
	
	@Override
	public Collection<StorageItem> getItems() {
		// Builds new instances on every call, in a fixed order with BaConfig first.
		LinkedList<StorageItem> st = new LinkedList<StorageItem>();
		st.add(new BaConfig(appContext));
		st.add(new CloudLookupConfig(appContext));
		st.add(new CloudReportConfig(appContext));
		st.add(new FeedbackStorage(appContext));
		st.add(new DrainRateLookupCache(appContext));
		st.add(new CollectStore(appContext));
		return st;
	}
	

	/**
	 * The storage registered under storageName must be a Storage, or the cast throws
	 * ClassCastException; defaultValue is returned when the key is absent.
	 */
	public static final String getString(Context context, String storageName, String key,
			String defaultValue) {
		return ((Storage) new StorageManagerDelegate(context)
				.getStorage(storageName)).getString(key, defaultValue);
	}

	public static final boolean getBoolean(Context context, String storageName, String key,
			boolean defaultValue) {
		return ((Storage) new StorageManagerDelegate(context)
				.getStorage(storageName)).getBoolean(key, defaultValue);
	}

	/**
	 * Here and in putString, putInt and putLong, the parameter named defaultValue is the value
	 * written, and each write ends with edit() ... commit() on the named storage.
	 */
	public static final void putBoolean(Context context, String storageName, String key,
			boolean defaultValue) {
		((Storage) new StorageManagerDelegate(context)
				.getStorage(storageName)).edit().putBoolean(key, defaultValue).commit();
	}

	public static final int getInt(Context context, String storageName, String key, int defaultValue) {
		return ((Storage) new StorageManagerDelegate(context)
				.getStorage(storageName)).getInt(key, defaultValue);
	}

	public static final void putString(Context context, String storageName, String key,
			String defaultValue) {
		((Storage) new StorageManagerDelegate(context)
				.getStorage(storageName)).edit().putString(key, defaultValue).commit();
		
	}

	public static final void putInt(Context context, String storageName, String key, int defaultValue) {
		((Storage) new StorageManagerDelegate(context)
				.getStorage(storageName)).edit().putInt(key, defaultValue).commit();
	}

	public static void putLong(Context context, String storageName, String key, long defaultValue) {
		((Storage) new StorageManagerDelegate(context)
			.getStorage(storageName)).edit().putLong(key, defaultValue).commit();
	}
}
