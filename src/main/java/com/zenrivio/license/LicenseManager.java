package com.zenrivio.license;

/**
 * Interface of a LicenseManager object.
 */
public interface LicenseManager {

    /**
     * This method will return the subscription type level.
     * 
     * @return The subscription type level.
     */
    public int getSubscriptionType2();

    /**
     * Returns the time when the subscription expires or 0.
     * @return Returns the subscription expiry time.
     */
    public long getSubscriptionExpiryTime2();
    
    /**
     * This method takes a feature name as input and returns true if user is entitled to access
     * the feature.
     * 
     * @param feature
     *            The feature name.
     * @return true if feature can be accessed otherwise false.
     */
    public boolean isFeatureEnabled2(final String feature);

    /**
     * This method takes a feature name as input and returns true if feature can be displayed to
     * end user.
     * 
     * @param feature
     *            The feature name.
     * @return true if feature can be displayed to end user otherwise false.
     */
    public boolean isFeatureVisible2(final String feature);

    /**
     * This method takes a feature name as input and returns true if user is seeing premium
     * version of the feature.
     * 
     * @param feature
     *            The feature name.
     * @return true if feature is premium otherwise false.
     */
    public boolean isFeaturePremium2(final String feature);

    /**
     * @param listener The listener to add
     */
    void addListener(LicenseListener listener);

    /**
     * @param listener The listener to remove
     */
    void removeListener(LicenseListener listener);
    
    /**
     * notify all the listeners asynchronously
     */
    void notifyListenersAsync();
}
