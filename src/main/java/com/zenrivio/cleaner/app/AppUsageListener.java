package com.zenrivio.cleaner.app;

import java.util.List;

/**
 * Listener for App Usage updates.
 */
public interface AppUsageListener {
    /**
     * Callback for new package installation.
     * 
     * @param info
     *            Contains information related to the newly installed
     *            application(s).
     */
    public void onAppsAdded(List<AppUsageRecord> info);

    /**
     * Callback for package removal.
     * 
     * @param pkgName
     *            Package name of the removed application(s).
     */
    public void onAppsRemoved(List<String> pkgName);
}
