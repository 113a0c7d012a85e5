package com.zenrivio.admediation.layout;

/**
 * Enables choosing a layout from available layouts.
 */
public interface LayoutChooser {

    /**
     * Bounds of the weight range shared by choosers; neither constant is read by the code shown
     * here.
     */
    public static final Integer MIN_WEIGHT = 0;

    public static final Integer MAX_WEIGHT = 100;

    /**
     * Choose a layout for the given offer ID.
     *
     * @param offerId This can never be null or empty.
     * @return Layout ID or empty string if unsuccessful.
     */
    String chooseLayout(String offerId);
}
