package com.zenrivio.sc.fragments;

import com.zenrivio.cleaner.app.AppUsageInfo2;
import com.zenrivio.sc.fileinfo.AppFileInfoService;

/**
 * Despite its name, path holds the entry's label; selected starts false.
 */
class FileInfoEntry {
    /**
     * original label
     */
    String path;
    AppUsageInfo2 cleanerInfo;
    boolean selected;

    FileInfoEntry(AppFileInfoService.AppEntry entry) {
        this.path = entry.label;
        this.cleanerInfo = entry.usage;
    }
}
