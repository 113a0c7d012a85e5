package com.zenrivio.admediation.weight;

/**
 * Used by a class to be able to pick an offer for a placement.
 */
public interface OfferPicker {
    /**
     * Pick the offer that satisfies the given placement.
     *
     * @param placementId ID of the placement.
     * @return ID of the offer to show or empty string if there is no offer available.
     */
    String pickOffer(String placementId);
}
