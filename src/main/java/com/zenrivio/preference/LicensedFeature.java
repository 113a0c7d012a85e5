package com.zenrivio.preference;

/**
 * Simple interface for implementations that check for license validity.
 */
public interface LicensedFeature {

    /**
     * Checks if this feature is enabled due to a valid license.
     * @return <code>true</code> if the feature should be enabled.
     */
    public boolean isFeatureEnabled();
}
