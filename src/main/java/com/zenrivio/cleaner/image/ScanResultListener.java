/*
 * Receives each file found by a blur scan and the scan's end.
 */
package com.zenrivio.cleaner.image;

import com.zenrivio.cleaner.storage.StorageStats.FileEntry;

public interface ScanResultListener {
    void onFound(FileEntry entity,ImageCalcListener imageCalcListener);

    void onFinished(ImageCalcListener imageCalcListener);
}
