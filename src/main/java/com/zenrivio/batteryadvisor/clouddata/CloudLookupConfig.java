/*
 * Shared-preferences storage named ba.cloud.lookup, the same storage CloudClientManager reads for
 * the lookup switch and first-run flag. On a version upgrade it removes the stored addr, key and
 * interval and commits before the base upgrade runs. Later reads therefore find no stored value
 * for those keys.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage.StorageEditor;

public final class CloudLookupConfig extends SharedPrefsStorage
{
    public CloudLookupConfig(Context context)
    {
        super(context, "ba.cloud.lookup");
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion)
    {
        StorageEditor editor = edit();

        editor.remove("addr");
        editor.remove("key");
        editor.remove("interval");
        editor.commit();

        super.onUpgrade(oldVersion, newVersion);
    }
}
