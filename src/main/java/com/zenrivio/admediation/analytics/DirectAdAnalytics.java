/*
 * Records analytics for one step of a directly served ad (request, load or failure) through the
 * Track builder. The caller constructs the object with an action, fills the fields it needs
 * through the setters, and then calls dispatch. dispatch reads the current field values and routes
 * to the private track method for that action. Only the setters assign the data fields, so any
 * field left unset is sent as null or zero. Exceptions thrown while building the event are not
 * caught here and reach the caller of dispatch.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class DirectAdAnalytics {
    public enum DirectAdAnalyticsAction {
        AD_REQUEST,
        AD_LOADED,
        AD_FAILURE
    }
    /**
     * Only the constructor assigns this, and dispatch switches on it, so a null action makes
     * dispatch throw NullPointerException.
     */
    private DirectAdAnalytics.DirectAdAnalyticsAction action;

    private String placementId;
    /**
     * Held as a long but sent through an int cast, so only the low 32 bits survive: 4294967297 is
     * sent as 1.
     */
    private long value;
    private String network;
    private String offer;
    private String displayLayout;
    /**
     * Only the failure event reads this, where it becomes label1.
     */
    private String failureReason;

    public DirectAdAnalytics(DirectAdAnalyticsAction action) {this.action = action;}

    public void setPlacementId(String placementId) { this.placementId = placementId; }

    public void setOffer(String offer) { this.offer = offer; }

    public void setDisplayLayout(String displayLayout) { this.displayLayout = displayLayout; }

    public void setFailureReason(String failureReason) { this.failureReason = failureReason; }

    public void setValue(long value) { this.value = value; }

    public void setNetwork(String network) { this.network = network; }

    /**
     * Can be called more than once; each call rebuilds the event from the fields as they are at
     * that moment, so setters must run first.
     */
    public void dispatch() {
        switch (this.action) {
            case AD_REQUEST:
                trackRequest();
                break;
            case AD_LOADED:
                trackLoaded();
                break;
            case AD_FAILURE:
                trackFailure();
                break;
        }
    }

    private void trackRequest() {
        Track
                .event("ads_direct_request")
                .category("Ads")
                .action("Ad Requested")
                .label("Direct")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Firebase.Version", "9.6.1")
                .add("Ads.Placement.ID", this.placementId)
                .add("Ads.Network", this.network)
                .add("Ads.Type", "Native")
                .add("Ads.Offer", this.offer)
                .add("Ads.Display.Layout", this.displayLayout)
                .feature("Monetization")
                .finish();
    }

    private void trackLoaded() {
        Track
                .event("ads_direct_on_ad_loaded")
                .category("Ads")
                .value((int)this.value)
                .action("Ad Successfully Loaded")
                .label("Direct")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Firebase.Version", "9.6.1")
                .add("Ads.Placement.ID", this.placementId)
                .add("Ads.Network", this.network)
                .add("Ads.Type", "Native")
                .add("Ads.Offer", this.offer)
                .add("Ads.Display.Layout", this.displayLayout)
                .feature("Monetization")
                .finish();
    }

    /**
     * Unlike the request and load events, the failure event sends no network or layout attributes,
     * and the placement ID travels only as the trigger.
     */
    private void trackFailure() {
        Track
                .event("ads_direct_failure")
                .category("Ads")
                .value((int)this.value)
                .label("Direct")
                .action("Ad Request Failed")
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Firebase.Version", "9.6.1")
                .trigger(placementId)
                .add("Ads.Offer", this.offer)
                .label1(this.failureReason)
                .feature("Monetization")
                .finish();
    }
}
