package com.zenrivio.license;

/**
 * Interface of a LicenseListener object.
 */
public interface LicenseListener {
    /**
     * Called when licence value changes.
     */
    void onLicenseChanged();
}
