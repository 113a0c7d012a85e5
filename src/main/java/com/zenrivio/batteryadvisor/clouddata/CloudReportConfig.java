/*
 * Shared-preferences storage named ba.cloud.report. Its upgrade hook removes the stored addr and
 * key and commits before the base upgrade runs. Later reads therefore find no stored value for
 * either key.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage.StorageEditor;

public final class CloudReportConfig extends SharedPrefsStorage
{
    public CloudReportConfig(Context context)
    {
        super(context, "ba.cloud.report");
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion)
    {
        StorageEditor editor = edit();
        editor.remove("addr");
        editor.remove("key");
        editor.commit();
        super.onUpgrade(oldVersion, newVersion);
    }
}
