package com.zenrivio.data.sdk;

/**
 * Callback for an app's total data usage.
 */
public interface UsageListener {

    /**
     * Data usage notification.
     * @param pkgName the package name
     * @param totalUsage the total usage
     */
    public void onUsage(String pkgName, long totalUsage);
    
}
