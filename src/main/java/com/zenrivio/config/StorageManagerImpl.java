/*
 * Registry of named storages filled from inflated children and served by name. addChild collects
 * items, onInitialize upgrades each registered item when the installed version code differs from
 * the one last recorded, and getStorage checks initialization before answering, falling back to a
 * new SharedPrefsStorage for unknown names.
 */
package com.zenrivio.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.StatefulDelegate;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater.InflateListener;

import java.util.HashMap;

public class StorageManagerImpl extends StatefulDelegate implements
                                                        InflateListener<Inflatable>,
                                                        StorageLookup {

    private final Context context;
    /**
     * Keyed by item name; a later item with the same name replaces the earlier one.
     */
    private final HashMap<String, StorageItem> storages = new HashMap<String, StorageItem>();

    public StorageManagerImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    public StorageItem getStorage(String name) {
        checkInitialized();
        StorageItem item = storages.get(name);
        if (item == null) {
            if (DebugLog.isLoggable("StorageManagerImpl", Log.WARN))
                DebugLog.warn("StorageManagerImpl", "Returng dummy storage(" + name + ")");
            // The fallback is not stored, so each call for an unknown name gets a separate
            // instance with its own listeners.
            item = new SharedPrefsStorage(context, name);
        }
        return item;
    }

    public String getKey() {
        return "mfe.storage";
    }

    public void onInitialize() {
        try {
            SharedPreferences pref = context.getSharedPreferences("dft_cfg", Context.MODE_PRIVATE);
            // Defaults to 0 when nothing is recorded, so the first run upgrades every item; any
            // difference, including a lower version code, triggers an upgrade.
            int ver = pref.getInt("storage_ver", 0);
            int newVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (ver != newVer) {
                if (DebugLog.isLoggable("StorageManagerImpl", Log.DEBUG)) {
                    DebugLog.debug("StorageManagerImpl", "upgrade from " + ver + " to " + newVer);
                }
                // Only items registered by the time this runs are upgraded. If one throws, the
                // rest are skipped and the version is not saved, so the next initialization
                // retries all of them.
                for(StorageItem item : storages.values()) {
                    item.onUpgrade(ver, newVer);
                }
                pref.edit().putInt("storage_ver", newVer).commit();
            }
        } catch (Exception e) {
            DebugLog.warnThrowable("StorageManagerImpl", "initialize()", e);
        }
        // Runs after the catch, so it runs even when the upgrade failed.
        super.onInitialize();
    }

    public void addChild(Inflatable child) {
        if (child instanceof StorageItemProvider) {
            for (StorageItem item : ((StorageItemProvider)child).getItems()) {
                storages.put(item.getName(), item);
            }
        } else if (child instanceof StorageItem) {
            StorageItem item = (StorageItem)child;
            storages.put(item.getName(), item);
        } else {
            if (DebugLog.isLoggable("StorageManagerImpl", Log.WARN))
                DebugLog.warn("StorageManagerImpl", "addItem() doens't support " + String.valueOf(child.getClass()));
        }
    }

    public void onChildrenDone() {

    }
}
