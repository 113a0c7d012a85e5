package com.zenrivio.admediation;

import com.zenrivio.admediation.views.AdView;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Underlying Data for a loaded Ad
 */
public class AdData implements Ad {

    private final String placementId;
    private boolean adLoaded = false;
    /**
     * Defaults to 3, the same type the Facebook loader is asked for.
     */
    private int adType = 3;
    private AdNetwork.Type adNetwork;
    private String offerId;
    private Object adBundle;
    private String layout;
    private String subtitle;
    private long elapsedTime;

    /**
     * A hash set with no ordering, yet equals compares these views through their toString output.
     */
    private Set<AdView.Type> recommendedViews = new HashSet<>();

    /**
     * Creates an Ad object with the provided Ad PlacementId
     *
     * @param placementId - ID representing the Ad placement
     */
    public AdData(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Gets the hash code
     *
     * @return Hash Code
     */
    @Override
    public int hashCode() {
        // Hashes the bundle's class and not the bundle itself, to match equals, which only
        // compares bundle classes.
        HashCodeBuilder builder = new HashCodeBuilder(43, 11);
        builder.append(this.placementId);
        builder.append(this.adLoaded);
        builder.append(this.adType);
        builder.append(this.adNetwork);
        builder.append(this.offerId);
        // Elapsed time is in neither hashCode nor equals, so two ads that differ only in load time
        // are equal.
        builder.append(this.getAdBundleClass());
        builder.append(this.recommendedViews);
        builder.append(this.layout);
        builder.append(this.subtitle);
        return builder.toHashCode();
    }

    /**
     * Compare the object within this object
     *
     * @param obj object
     * @return true if the object is this instance or false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof AdData)) {
            return false;
        } else {
            AdData other = (AdData) obj;

            // This throws when the other ad has a null placement id, since only the offer, layout
            // and subtitle getters turn null into "".
            if (!other.getPlacementId().equals(this.getPlacementId())) {
                return false;
            }

            if (other.isAdLoaded() != this.isAdLoaded()) {
                return false;
            }

            if (other.getAdType() != this.getAdType()) {
                return false;
            }

            // Compared by identity, which is fine because AdNetwork.Type is an enum and null
            // matches null.
            if (other.getAdNetwork() != this.getAdNetwork()) {
                return false;
            }

            if (!other.getOfferId().equals(this.getOfferId())) {
                return false;
            }

            // These three checks say two bundles match when both are null, or when both exist and
            // share a class.
            if (other.getAdBundle() != null && this.getAdBundle() == null) {
                return false;
            }

            if (other.getAdBundle() == null && this.getAdBundle() != null) {
                return false;
            }

            if (other.getAdBundle() != null && this.getAdBundle() != null) {
                if (other.getAdBundle().getClass() != this.getAdBundle().getClass()) {
                    return false;
                }
            }

            // Compares by the toString of the sets, so equal sets with a different iteration order
            // could compare unequal.
            if (!other.getRecommendedViews().toString().equals(this.getRecommendedViews().toString())) {
                return false;
            }

            if(!other.getLayout().equals(this.getLayout())) {
                return false;
            }

            if(!other.getSubtitle().equals(this.getSubtitle())) {
                return false;
            }

            return true;
        }
    }

    /**
     * To String representation for this object
     *
     * @return String format of this object
     */
    @Override
    public String toString() {
        String s = AdData.class.getSimpleName() + "[";

        s += "mPlacementId=" + this.placementId + ", ";
        s += "mIsAdLoaded=" + this.adLoaded + ", ";
        s += "mAdType=" + this.adType + ", ";
        if (null != adNetwork) {
            s += "mAdNetwork=" + this.adNetwork.getDescription() + ", ";
        }
        s += "mOfferId=" + this.offerId + ", ";
        s += "mRecommendedViews=" + this.recommendedViews.toString() + ", ";
        s += "mLayout=" + this.layout + ", ";
        // The subtitle and elapsed time are left out, and the bundle is shown only by its class.
        s += "mAdBundle=" + this.getAdBundleName();

        return s + "]";
    }

    /**
     * Gets the Placement ID for this Ad
     *
     * @return the placement id for this ad
     */
    @Override
    public String getPlacementId() {
        return this.placementId;
    }

    /**
     * Indicated if this ad is loaded and ready to be displayed to users
     *
     * @return True if ready or false otherwise
     */
    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Set the ad  loaded state
     *
     * @param adLoaded - value to be set
     */
    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }

    /**
     * Gets ad type
     *
     * @return ad type
     */
    @Override
    public int getAdType() {
        return this.adType;
    }

    /**
     * Set the ad type
     *
     * @param type - value to be set, defaults to 3
     */
    public void setAdType(int type) {
        this.adType = type;
    }

    /**
     * Gets the ad network
     *
     * @return the  ad network type used
     */
    @Override
    public AdNetwork.Type getAdNetwork() {
        return adNetwork;
    }

    /**
     * Set the ad network type used
     *
     * @param network - network type, defaults to null
     */
    public void setAdNetwork(AdNetwork.Type network) {
        this.adNetwork = network;
    }

    /**
     * Gets the recommended view types
     *
     * @return recommended view types
     */
    public Set<AdView.Type> getRecommendedViews() {
        return this.recommendedViews;
    }

    /**
     * Add Recommended view type for this Ad
     *
     * @param type - AdView Type
     */
    public void addRecommendedView(AdView.Type type) {
        recommendedViews.add(type);
    }

    /**
     * Get Offer ID
     *
     * @return offer id
     */
    @Override
    public String getOfferId() {
        // A null is returned as "", so an unset offer matches an empty one in equals.
        return (offerId != null) ? offerId : "";
    }

    /**
     * Set Offer ID
     *
     * @param offerId - The generated Offer ID for this Ad
     */
    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    /**
     * Get the underlying ad network bundle for rendering or null if none is available
     *
     * @return bundle
     */
    public Object getAdBundle() {
        return adBundle;
    }

    private Object getAdBundleClass() {
        return (adBundle != null) ? adBundle.getClass() : null;
    }

    private String getAdBundleName() {
        return (adBundle != null) ? adBundle.getClass().toString() : "";
    }

    /**
     * Set the Ad bundle
     *
     * @param bundle - Ad Network's AdBundle
     */
    public void setAdBundle(Object bundle) {
        adBundle = bundle;
    }

    /**
     * Get String for layout for this View
     *
     * @return layout
     */
    @Override
    public String getLayout() {
        return (layout != null) ? layout : "";
    }

    /**
     * Set String for layout for this View
     *
     * @param layout - layout
     */
    public void setLayout(String layout) {
        this.layout = layout;
    }

    /**
     * Gets subtitle
     *
     * @return subtitle
     */
    @Override
    public String getSubtitle() {
        return (subtitle != null) ? subtitle : "";
    }

    /**
     * Set Ad subtitle
     *
     * @param subtitle subtitle
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * sets elapsed time
     *
     * @param elapsedTime elapsed time
     */

    @Override
    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * Gets elapsed time to get ad
     *
     * @return elapsed time
     */
    @Override
    public long getElapsedTime() {
        return elapsedTime;
    }
}
