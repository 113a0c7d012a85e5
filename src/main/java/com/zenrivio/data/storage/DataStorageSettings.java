/*
 * Wraps the "dm.cfg" settings store in two ways: instances act as that store through
 * SharedPrefsStorage, and static helpers read or write one typed value. Each helper looks the
 * store up by name through StorageManagerDelegate on every call. Readers return the caller's
 * default when a key is absent, and writers edit and commit one key each time. The named helpers
 * fix the keys and defaults for the feature switch, the monthly bandwidth limit and the
 * phone-state prompt flag.
 */
package com.zenrivio.data.storage;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

public final class DataStorageSettings extends SharedPrefsStorage {
	public DataStorageSettings(Context context) {
		// This store name must match the "dm.cfg" used by every static helper below, or instances
		// and helpers would read different data.
		super(context, "dm.cfg");
	}

	public static final boolean getBoolean(Context context, String key, boolean def) {
		// No storage object is cached: each helper creates a delegate and fetches the store again,
		// so callers need only a Context.
		Storage pref = (Storage) new StorageManagerDelegate(context).getStorage("dm.cfg");

		return pref.getBoolean(key, def);
	}

	public static final int getInt(Context context, String key, int def) {
		Storage pref = (Storage) new StorageManagerDelegate(context).getStorage("dm.cfg");

		return pref.getInt(key, def);
	}

	public static final long getLong(Context context, String key, long def) {
		Storage pref = (Storage) new StorageManagerDelegate(context).getStorage("dm.cfg");

		return pref.getLong(key, def);
	}

	public static final void setBoolean(Context context, String key, boolean value) {
		Storage pref = (Storage) new StorageManagerDelegate(context).getStorage("dm.cfg");

		// Each write opens its own editor and commits just this key.
		pref.edit().putBoolean(key, value).commit();
	}

	public static final void setInt(Context context, String key, int value) {
		Storage pref = (Storage) new StorageManagerDelegate(context).getStorage("dm.cfg");

		pref.edit().putInt(key, value).commit();
	}

	public static final void setLong(Context context, String key, long value) {
		Storage pref = (Storage) new StorageManagerDelegate(context).getStorage("dm.cfg");

		pref.edit().putLong(key, value).commit();
	}

	public static boolean isEnabled(Context context) {
		Storage pref = (Storage) new StorageManagerDelegate(context).getStorage("dm.cfg");

		// The feature counts as enabled until "dm_enabled" is stored as false.
		return pref.getBoolean("dm_enabled", true);
	}

	public static boolean hasBandwidthLimit(Context context) {
		Storage pref = (Storage) new StorageManagerDelegate(context).getStorage("dm.cfg");

		// -1 means no monthly limit has been set
		return (pref.getLong("monthly_bandwidth", -1L) != -1L);
	}

	public static long getMonthlyBandwidth(Context context) {
		Storage pref = (Storage) new StorageManagerDelegate(context).getStorage("dm.cfg");

		// Returns -1 when nothing is stored, so callers should check hasBandwidthLimit or compare
		// with -1 before using the value.
		return (pref.getLong("monthly_bandwidth", -1L));
	}

	public static boolean isNeverAskReadPhoneState(Context context) {
		// Returns false until the flag has been stored as true.
		return getBoolean(context, "never_ask_read_phone_state_permission", false);
	}

	public static void setNeverAskReadPhoneState(Context context, boolean neverAskReadPhoneState) {
		setBoolean(context, "never_ask_read_phone_state_permission", neverAskReadPhoneState);
	}
}
