package com.zenrivio.admediation;

/**
 * Implemented by AdData; AdMediator reads getAdType to pick the analytics path, 5 for two click
 * and anything else for point product.
 */
public interface Ad {

    /**
     * Gets placement id
     *
     * @return placement id
     */
    String getPlacementId();

    /**
     * sets elapsed time
     *
     * @param elapsedTime elapsed time
     */

    void setElapsedTime(long elapsedTime);

    /**
     * Gets ad type
     *
     * @return ad type
     */

    int getAdType();

    /**
     * Gets Ad network
     *
     * @return Ad network
     */

    AdNetwork.Type getAdNetwork();

    /**
     * Gets Offer id
     *
     * @return Offer id
     */

    String getOfferId();

    /**
     * Gets Layout
     *
     * @return Layout
     */

    String getLayout();

    /**
     * Gets the subtitle
     *
     * @return subtitle
     */

    String getSubtitle();

    /**
     * Gets elapsed time to get ad
     *
     * @return elapsed time
     */
    long getElapsedTime();
}
