package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

/**
 * Preferences stored under the "branding.referrer" name but kept in the shared preferences file
 * "Analytics".
 */
final class BrandingReferrerStore extends SharedPrefsStorage {

    public BrandingReferrerStore(Context context) {
        super(context, "branding.referrer", context.getSharedPreferences("Analytics", Context.MODE_PRIVATE));
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        // Migration runs before the superclass upgrade step.
        migrateBrandingId();
        super.onUpgrade(oldVersion, newVersion);
    }
    
    /**
     * Migrate branding id
     */
    private final void migrateBrandingId() {
    	// Copies the legacy branding_id into "bid" only when "bid" is empty, so an existing value
    	// is never overwritten and running this again changes nothing.
    	if (TextUtils.isEmpty(getString("bid", null))) {
            StorageManagerDelegate delegate = new StorageManagerDelegate(context);
            Storage policyStorage = (Storage) delegate.getStorage("legacy.policy_manager");
            String brandingId = policyStorage.getString("branding_id", null);
            if (!TextUtils.isEmpty(brandingId))
            	edit().putString("bid", brandingId).commit();
    	}
    }

    /**
     * Get value of the key
     * 
     * @param context: Application context
     * @param key : String key
     * @param defaultValue : String default value to return
     * @return the value in string format
     */
    final static String getString(Context context, String key, String defaultValue) {
    	// Static helpers look the store up by name through StorageManagerDelegate on each call,
    	// not through an instance of this class.
    	StorageManagerDelegate storageManagerDelegate = new StorageManagerDelegate(context);
    	Storage storage = (Storage) storageManagerDelegate.getStorage("branding.referrer");
    	return storage.getString(key, defaultValue);
    }
    
    /**
     * Get value of the key
     * 
     * @param context: Application context
     * @param key : String key
     * @param defaultValue : boolean default value to return
     * @return the value in boolean format
     */
    final static boolean getBoolean(Context context, String key, boolean defaultValue) {
    	StorageManagerDelegate storageManagerDelegate = new StorageManagerDelegate(context);
    	Storage storage = (Storage) storageManagerDelegate.getStorage("branding.referrer");
    	return storage.getBoolean(key, defaultValue);
    }

    final static void putString(Context context, String key, String value) {
    	StorageManagerDelegate storageManagerDelegate = new StorageManagerDelegate(context);
    	Storage storage = (Storage) storageManagerDelegate.getStorage("branding.referrer");
    	storage.edit().putString(key, value).commit();
    }
    
    /**
     * Clear all keys
     * @param context : Application context
     */
    final static void clear(Context context) {
    	StorageManagerDelegate storageManagerDelegate = new StorageManagerDelegate(context);
    	Storage storage = (Storage) storageManagerDelegate.getStorage("branding.referrer");
    	storage.edit().clear().commit();
    }
}
