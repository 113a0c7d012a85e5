package com.zenrivio.admediation;

/**
 * Interface for ad networks
 */
public interface AdNetworkHandler {
    /**
     * Show the ad on screen
     *
     * @param ad                - Ad object to be rendered to user
     * @param useAdTypeDefaults - True to rely on AdType specific delegates for overlay and layout
     */

    void show(Ad ad, boolean useAdTypeDefaults);

    /**
     * Set the listener for this Ad to respond to Ad Events
     *
     * @param listener - NetworkListener to register with
     */

    void setListener(NetworkListener listener);

    /**
     * Load the ad with the provided placement ID and adType
     *
     * @param placementId placement id
     * @param adType      ad type
     */

    void loadAd(String placementId, int adType);

    /**
     * Load the ad with the provided placement ID and adType
     *
     * @param placementId   placement id
     * @param adType        ad type
     * @param layoutAllowed layout allowed
     */

    void loadAdWithFlag(String placementId, int adType, boolean layoutAllowed);

    /**
     * Listener for Ad Events
     */
    public interface NetworkListener {
        /**
         * Ad was loaded from source
         *
         * @param ad ad data
         */

        void onAdLoaded(Ad ad);

        /**
         * Ad failed to load
         *
         * @param placementId placement id
         * @param error       error
         */

        void onAdFailed(String placementId, AdError error);
    }
}
