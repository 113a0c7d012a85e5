/*
 * Picks a color for a storage usage percentage by comparing it with the low-storage threshold
 * taken as a share of total space.
 */
package com.zenrivio.sc.utils;

import android.content.Context;

import com.zenrivio.resources.storageclean.R;
import com.zenrivio.sc.storage.StorageSettings;

public class StorageColorProvider implements ColorProvider {
    private Context appContext = null;

    public StorageColorProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public int getColor(int percent) {
        //default color
        int color = R.color.green;
        if (percent < 25) {
            color = R.color.green;
        } else if (percent < 100) {
            long threshold = StorageSettings.getStorageLowThreshold(appContext);
            long totalSpace = StorageHelper.getStorageInfo(appContext).totalBytes;
            // Without a positive total, or with a threshold at or above it, the color stays green.
            if (0 < totalSpace && threshold < totalSpace) {
                // Converts bytes to a truncated percentage, e.g. 1 GB of 10 GB gives 10, so usage
                // of 90 or more is red and 25 to 89 orange.
                threshold = (int)(100 * threshold / totalSpace);
                if (percent < 100 - threshold) {
                    color = R.color.orange;
                } else {
                    color = R.color.red;
                }
            }
        }
        return appContext.getResources().getColor(color);
    }
}
