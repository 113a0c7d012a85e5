package com.zenrivio.admediation;

/**
 * Defines the Callback Interface to respond to Ad Events
 */
public interface AdCallback {
    /**
     * Called when the ad is loaded and ready to be displayed
     *
     * @param placementId - the placement ID that was loaded.
     */
    void onLoaded(String placementId);

    /**
     * Called when there is an error with loading an Ad.
     * See error.getErrorType() and error.getErrorMessage() for more info. #AdError
     *
     * @param error - The ad error with an error type and error message
     */
    void onError(AdError error);
}
