/*
 * Keeps share settings in the storage registered under "share.cfg", reached through static helpers
 * that look it up anew on every call and cast it to this class. The setters ignore a null key and
 * commit each value at once.
 */
package com.zenrivio.share.manager;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

public final class SharePrefs extends SharedPrefsStorage {

	public SharePrefs(Context context, String id) {
		super(context, id);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		if (key != null) {
			// The cast holds only if the storage under this id is a SharePrefs, as
			// ShareStorageAgent registers it.
			SharePrefs prefs = (SharePrefs) new StorageManagerDelegate(context).getStorage("share.cfg");
			Storage.StorageEditor editor = prefs.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		SharePrefs prefs = (SharePrefs) new StorageManagerDelegate(context).getStorage("share.cfg");
		return prefs.getBoolean(key, def);
	}

	public static long getLong(Context context, String key, long def) {
		SharePrefs prefs = (SharePrefs) new StorageManagerDelegate(context).getStorage("share.cfg");
		return prefs.getLong(key, def);
	}

	public static void setLong(Context context, String key, long value) {
		if (key != null) {
			SharePrefs prefs = (SharePrefs) new StorageManagerDelegate(context).getStorage("share.cfg");
			Storage.StorageEditor editor = prefs.edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}
}
