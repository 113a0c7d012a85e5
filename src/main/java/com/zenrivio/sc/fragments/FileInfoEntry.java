package com.zenrivio.sc.fragments;

import com.zenrivio.cleaner.app.AppUsageRecord;
import com.zenrivio.sc.fileinfo.AppFileInfoService;

/**
 * One app row of the uninstall page: the app's label and usage; checked starts false.
 */
class FileInfoEntry {
    /**
     * original label
     */
    String label;
    AppUsageRecord usage;
    boolean checked;

    FileInfoEntry(AppFileInfoService.AppEntry entry) {
        this.label = entry.label;
        this.usage = entry.usage;
    }
}
