/*
 * Keeps the branding settings in a shared-preferences store named branding.cfg. When the store is
 * upgraded, values still held in the legacy config and policy storages are copied in before the
 * base upgrade step runs. Static helpers let other classes in the package read and write the same
 * store by name through StorageManagerDelegate, without holding an instance.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

final class BrandingConfigStore extends SharedPrefsStorage {
    /**
     * Constructs a <code>BrandingConfigStore</code>
     *
     * @param context Context
     */
    public BrandingConfigStore(Context context) {
        super(context, "branding.cfg");
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zenrivio.config.SharedPrefsStorage#onUpgrade(int, int)
     */
    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        migrateLegacyConfig();
        super.onUpgrade(oldVersion, newVersion);
    }

    /**
     * Migrate the legacy configuration
     */
    private final void migrateLegacyConfig() {
        Storage.StorageEditor ed = edit();

        // Each legacy value is copied only when this store lacks the key and the legacy value is
        // non-empty, so a value already set here is never overwritten by the migration.
        if(!contains(BrandingConstants.BRANDING_BRANDING_URL)) {
            // Backward compatibility with external storage
            String str = ((Storage)(new StorageManagerDelegate(context).getStorage("legacy.config_manager"))).getString(BrandingConstants.Keys.url, null);
            if(!TextUtils.isEmpty(str)) {
                ed.putString(BrandingConstants.BRANDING_BRANDING_URL, str);
            }
        }

        if (!contains(BrandingConstants.secondary_url)) {
            // Backward compatibility with external storage
            String str = ((Storage) (new StorageManagerDelegate(context).getStorage("legacy.config_manager"))).getString(BrandingConstants.Keys.resource_url, null);
            if (!TextUtils.isEmpty(str)) {
                ed.putString(BrandingConstants.secondary_url, str);
            }
        }

        if(!contains("force_branding")) {
            // Backward compatibility with external storage
            String str = ((Storage)(new StorageManagerDelegate(context).getStorage("legacy.config_manager"))).getString(BrandingConstants.Keys.force_branding, null);
            if(!TextUtils.isEmpty(str)) {
                // The legacy text goes through Boolean.parseBoolean, so "TRUE" gives true and any
                // other text, such as "yes", gives false.
                ed.putBoolean("force_branding", Boolean.parseBoolean(str));
            }
        }

        // Fix the up-grade scenario
        if (TextUtils.isEmpty(getString(BrandingConstants.BRANDING_CONTENT_VERSION, null))) {
            // When no content version is stored but the legacy policy storage reports Activated,
            // content_version becomes "upgraded"; being non-empty, it stops this step from running
            // again.
            boolean activated = ((Storage)(new StorageManagerDelegate(context).getStorage("legacy.policy_manager"))).getBoolean("Activated", false);
            if (activated) {
                ed.putString(BrandingConstants.BRANDING_CONTENT_VERSION, "upgraded");
            }
        }

        // All copied values are written together in this single commit.
        ed.commit();
    }

    /**
     * Read a string from the branding configuration
     *
     * @param context
     * @param key Key
     * @param defValue Default value
     * @return Stored value
     */
    final static String getString(Context context, String key, String defValue) {
        // Each static helper looks the store up by name on every call; putString commits its one
        // value at once.
        return ((Storage)(new StorageManagerDelegate(context).getStorage("branding.cfg"))).getString(key, defValue);
    }

    final static boolean getBoolean(Context context, String key, boolean defValue) {
        return ((Storage)(new StorageManagerDelegate(context).getStorage("branding.cfg"))).getBoolean(key, defValue);
    }

    final static int getInt(Context context, String key, int defValue) {
        return ((Storage)(new StorageManagerDelegate(context).getStorage("branding.cfg"))).getInt(key, defValue);
    }

    final static void putString(Context context, String key, String value) {
        ((Storage)(new StorageManagerDelegate(context).getStorage("branding.cfg"))).edit().putString(key, value).commit();
    }
}
