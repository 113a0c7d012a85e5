/*
 * Supplies UnInstallFeedbackSettings as this provider's storage item. It also offers static
 * helpers that read or write one typed value in a storage looked up by name through
 * StorageManagerDelegate. Each helper builds a new delegate and looks up the storage on every
 * call. Each write commits its single change at once.
 */
package com.zenrivio.uninstall;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageItem;
import com.zenrivio.config.StorageItemProvider;
import com.zenrivio.config.StorageManagerDelegate;

import java.util.Collection;
import java.util.LinkedList;

public class UnInstallFeedbackStorageAgent implements StorageItemProvider {

	private Context context;
	
	public UnInstallFeedbackStorageAgent(Context context, AttributeSet attrs) {
		super();
		
		this.context = context.getApplicationContext();
	}
	
	@Override
	public Collection<StorageItem> getItems() {
		Collection<StorageItem> items = new LinkedList<StorageItem>();

		items.add(new UnInstallFeedbackSettings(context));
		
		return items;
	}
	
	public static final String getString(Context context, String name, String key, String defValue) {
		StorageManagerDelegate manager = new StorageManagerDelegate(context);
		// The name must refer to a registered storage, because the result is used without a null
		// check.
		Storage settings = (Storage)manager.getStorage(name);
		
		return settings.getString(key, defValue);
	}
	
	public static final void putString(Context context, String name, String key, String value) {
		StorageManagerDelegate manager = new StorageManagerDelegate(context);
		Storage settings = (Storage)manager.getStorage(name);
		Storage.StorageEditor editor = settings.edit();
		
		// Committed on its own, so several writes in a row each cause a separate commit.
		editor.putString(key, value).commit();
	}
	
	public static final boolean getBoolean(Context context, String name, String key, boolean defValue) {
		StorageManagerDelegate manager = new StorageManagerDelegate(context);
		Storage settings = (Storage)manager.getStorage(name);
		
		return settings.getBoolean(key, defValue);
	}
	
	public static final void putBoolean(Context context, String name, String key, boolean value) {
		StorageManagerDelegate manager = new StorageManagerDelegate(context);
		Storage settings = (Storage)manager.getStorage(name);
		Storage.StorageEditor editor = settings.edit();
		
		editor.putBoolean(key, value).commit();
	}
	
	
	public static final long getLong(Context context, String name, String key, long defValue) {
		StorageManagerDelegate manager = new StorageManagerDelegate(context);
		Storage settings = (Storage)manager.getStorage(name);
		
		return settings.getLong(key, defValue);
	}
	
	public static final void putLong(Context context, String name, String key, long value) {
		StorageManagerDelegate manager = new StorageManagerDelegate(context);
		Storage settings = (Storage)manager.getStorage(name);
		Storage.StorageEditor editor = settings.edit();
		
		editor.putLong(key, value).commit();
	}
}
