package com.zenrivio.admediation.layout;

import android.util.Log;

import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.android.b.LogFacade;

import java.security.InvalidParameterException;

/**
 * Implements the logic of choosing a layout for a given offer ID based on the layout selection
 * as specified in the configuration.
 */
public class DefaultLayoutChooser implements LayoutChooser {
    private static final String tag = DefaultLayoutChooser.class.getSimpleName();
    private OfferConfigStore offerStore;

    /**
     * Constructor to inject the offer configuration store.
     *
     * @param offerStore {@code OfferConfigStore} implementation for querying configurations.
     */
    public DefaultLayoutChooser(final OfferConfigStore offerStore) {
        this.offerStore = offerStore;
    }

    @Override
    public String chooseLayout(final String offerId) {
        // Rejects null and empty IDs up front, so the store is never queried with them.
        if ((offerId == null) || (offerId.isEmpty())) {
            throw new InvalidParameterException("Invalid Offer ID");
        }
        // Auto-unboxing below throws NullPointerException if the store returns null for this
        // offer.
        Integer layoutSelected = this.offerStore.getLayoutSelection(offerId);
        String selection = "";
        LayoutChooser chooser;
        // 0: random choice, 1: layout A, 2: layout B
        if (layoutSelected == 0) {
            // A fresh random chooser is built per call, so no filtered state carries over between
            // offers.
            chooser = createRandomChooser();
            selection = chooser.chooseLayout(offerId);
        } else if (layoutSelected == 1) {
            selection = "Layout A";
        } else if (layoutSelected == 2) {
            selection = "Layout B";
        }

        if (LogFacade.isLoggable(tag, Log.DEBUG)) {
            LogFacade.logInfo(tag, "Offer ID " + offerId + " has layout selected: " + selection);
        }
        return selection;
    }

    /**
     * Public so the random chooser can be replaced, for example by a subclass in tests.
     */
    public LayoutChooser createRandomChooser() {
        return new RandomLayoutChooser(this.offerStore);
    }
}
