package com.zenrivio.admediation.layout;

import android.util.Log;

import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.android.b.LogFacade;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Implements the logic of choosing a layout for a given offer ID randomly.
 */
public class RandomLayoutChooser implements LayoutChooser {
    private static final String tag = RandomLayoutChooser.class.getSimpleName();
    private String offerId;
    private Set<String> layouts;
    private OfferConfigStore offerStore;

    public RandomLayoutChooser(final OfferConfigStore offerStore) {
        this.offerStore = offerStore;
    }

    /**
     * Chooses the layout.
     *
     * @param offerId This can never be null or empty.
     * @return The chosen layout ID. If none of the layouts chosen randomly, returns empty string.
     */
    @Override
    public String chooseLayout(final String offerId) {
        // Stored in a field because the filtering step reads the offer ID from it; this makes one
        // instance unsafe to share across threads.
        this.offerId = offerId;
        Set<String> availableLayouts = this.offerStore.getLayouts(offerId);
        String selectedLayout = "";
        // An empty layout set skips filtering entirely and returns the empty string.
        if (availableLayouts.isEmpty()) {
            if (LogFacade.isLoggable(tag, Log.DEBUG)) {
                LogFacade.logInfo(tag, "Offer ID " + offerId + " has no valid layouts");
            }
        } else {
            this.layouts = availableLayouts;
            // Filtering must run before picking, since the pick reads the filtered field; all
            // layouts may be filtered out, which yields the empty string.
            this.layouts = filterAvailableLayouts();
            selectedLayout = pickRandomLayout();
        }
        return selectedLayout;
    }

    /**
     * Checks the capping information for each layout and removes the layouts for which
     * max Capping is reached.
     *
     * @return the Set of layouts having capping that is not reached.
     */
    private Set<String> filterAvailableLayouts() {
        // A new set is built rather than removing from the store's set while iterating it.
        Set<String> filteredLayouts = new HashSet<String>();
        for (String layoutId : this.layouts) {
            Integer layoutCap = this.offerStore.getLayoutCap(this.offerId, layoutId);
            // A negative cap means uncapped, a zero cap means never shown, and a positive cap
            // admits the layout while impressions stay below it. For example, cap 5 with 5
            // impressions excludes the layout.
            if (layoutCap < 0) {
                filteredLayouts.add(layoutId);
            } else if (layoutCap != 0) {
                Integer layoutImpressions = this.offerStore.getLayoutImpressionCount(this.offerId,
                        layoutId);
                if (layoutImpressions < layoutCap) {
                    filteredLayouts.add(layoutId);
                }
            }
        }
        return filteredLayouts;
    }

    /**
     * Randomly picks a layout.
     *
     * @return Chosen layout ID or empty string if none exist.
     */
    private String pickRandomLayout() {
        String selection = "";
        Integer layoutsSize = this.layouts.size();

        if (layoutsSize != 0) {
            Random rand = new Random();
            // HashSet order is unspecified, but each element still has an equal 1-in-n chance.
            Integer randValue = rand.nextInt(this.layouts.size());
            Object[] layoutArray = this.layouts.toArray();
            selection = layoutArray[randValue].toString();
        }
        return selection;
    }
}
