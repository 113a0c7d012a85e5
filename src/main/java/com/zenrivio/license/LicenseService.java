package com.zenrivio.license;

import com.zenrivio.inflater.Inflatable;

/**
 * Interface of Subscription service object.
 */
public interface LicenseService extends Inflatable {

    /**
     * This method will return the subscription type level.
     * 
     * @return The subscription type level.
     */
    public int getSubscriptionType();

    /**
     * This method takes a feature name as input and returns true if user is entitled to access
     * the feature.
     * 
     * @param feature
     *            The feature name.
     * @return true if feature can be accessed otherwise false.
     */
    public boolean isFeatureEnabled(final String feature);

    /**
     * This method takes a feature name as input and returns true if feature can be displayed to
     * end user.
     * 
     * @param feature
     *            The feature name.
     * @return true if feature can be displayed to end user otherwise false.
     */
    public boolean isFeatureVisible(final String feature);

    /**
     * This method takes a feature name as input and returns true if user is seeing premium
     * version of the feature.
     * 
     * @param feature
     *            The feature name.
     * @return true if feature is premium otherwise false.
     */
    public boolean isFeaturePremium(final String feature);

    /**
     * Start the service.
     */
    void start();

    /**
     * Stop the service.
     */
    void stop();

    /**
     * Returns the time when the subscription expires or 0.
     */
    long getSubscriptionExpiryTime();
}
