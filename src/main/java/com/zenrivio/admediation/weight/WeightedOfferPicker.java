/*
 * Picks one offer for a placement at random, weighting each offer by its configured weight scaled
 * down as its impressions near its cap. pickOffer stores the placement and its offers in fields,
 * computeWeights fills the weight and offset maps and the total, and a random number in [0, total)
 * is mapped by findOfferAt to the offer whose range [offset, offset + weight) holds it. Because
 * this state sits in fields, one instance must not run two picks at once. An empty string means no
 * offers or a total weight of zero.
 */
package com.zenrivio.admediation.weight;

import android.util.Log;

import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.android.b.LogFacade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class WeightedOfferPicker implements OfferPicker {
    private static final String tag = WeightedOfferPicker.class.getSimpleName();
    private static final Integer ZERO = 0;
    private OfferConfigStore offerStore;
    private String placementId;
    private Set<String> offerIds;
    /**
     * These maps are cleared on each pick, so only the offers of the current placement are
     * counted.
     */
    private Map<String, Integer> offerWeights = new HashMap<String, Integer>();
    /**
     * Each offset is the sum of the weights of the offers visited before it.
     */
    private Map<String, Integer> offerOffsets = new HashMap<String, Integer>();
    private Integer totalWeight = ZERO;

    public WeightedOfferPicker(final OfferConfigStore offerStore) {
        this.offerStore = offerStore;
    }

    @Override
    public String pickOffer(final String placementId) {
        this.placementId = placementId;
        String selectedOffer = "";
        Set<String> offersForPlacement = this.offerStore.getCommonOffers(placementId);
        if (offersForPlacement.isEmpty()) {
            if (LogFacade.isLoggable(tag, Log.DEBUG)) {
                LogFacade.logInfo(tag, "Placement ID " + placementId + " has no valid offers");
            }
        } else {
            this.offerIds = offersForPlacement;
            computeWeights();
            // Total is zero when every offer is capped out or weighted zero.
            if (totalWeight <= ZERO) {
                if (LogFacade.isLoggable(tag, Log.DEBUG)) {
                    LogFacade.logInfo(tag, "Placement ID " + placementId +
                            " has no offers. Dynamic weight: " + totalWeight);
                }
            } else {
                Random rand = new Random();
                // Each offer wins with probability weight / total.
                Integer randValue = rand.nextInt(totalWeight);
                selectedOffer = findOfferAt(randValue);
            }
        }
        return selectedOffer;
    }

    /**
     * Computes the weight of each offer, its offset and the total weight.
     */
    private void computeWeights() {
        this.offerWeights.clear();
        this.offerOffsets.clear();
        for (String offerId : this.offerIds) {
            Integer weight = computeWeight(offerId);
            this.offerWeights.put(offerId, weight);
        }
        this.totalWeight = ZERO;
        Set<String> keys = this.offerWeights.keySet();
        // With weights A=3, B=0, C=5 in that order, offsets are A=0, B=3, C=3 and the total is 8;
        // B's range [3, 3) is empty.
        for (String offerId : keys) {
            this.offerOffsets.put(offerId, this.totalWeight);
            this.totalWeight += this.offerWeights.get(offerId);
        }
    }

    /**
     * Compute offer weight.
     */
    private Integer computeWeight(final String offerId) {
        Integer weight;
        Double offerWeight = this.offerStore.getOfferWeight(this.placementId, offerId).doubleValue();
        Double impressionCap = this.offerStore.getImpressionCap(offerId).doubleValue();
        Double impressionCount = this.offerStore.getImpressionCount(offerId).doubleValue();
        // A negative cap means no cap, so the configured weight is truncated to int; a cap of 0
        // makes the weight 0.
        if (impressionCap < 0) {
            weight = offerWeight.intValue();
        } else if (impressionCap == 0.0) {
            weight = ZERO;
        } else {
            // With cap 10, count 4 and weight 50 the weight is 6 / 10 * 50 = 30; a count past the
            // cap gives a negative value, clamped to 0.
            Double dynWeight = ((impressionCap - impressionCount) / impressionCap) * offerWeight;
            if (dynWeight < 0) {
                dynWeight = 0.0;
            }

            // Math.round rounds half up, so 2.5 becomes 3.
            weight = (int) Math.round(dynWeight);
        }

        return weight;
    }

    /**
     * Looks through all offers to determine the dynamic weight that qualifies the given offset.
     * The random value should be the offset into the stream of weights.
     */
    private String findOfferAt(final Integer randValue) {
        String selectedOffer;
        Set<String> keys = this.offerOffsets.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String offerId = iter.next();
            Integer offsetBegin = this.offerOffsets.get(offerId);
            Integer offsetEnd = this.offerOffsets.get(offerId) + this.offerWeights.get(offerId);
            // Ranges are half-open and do not overlap, so at most one offer matches and
            // zero-weight offers never do.
            if ((offsetBegin <= randValue) && (offsetEnd > randValue)) {
                return offerId;
            }
        }
        // The ranges cover [0, total) without gaps, so values from pickOffer always match before
        // this.
        selectedOffer = "";
        return selectedOffer;
    }
}
