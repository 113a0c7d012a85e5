/*
 * Reports the request, load and failure steps of a network-served ad through the Track builder,
 * building one event per dispatch. The constructor fixes which step is meant, and the setters fill
 * the fields that step's event reads. dispatch then routes to the matching private track method.
 * Each track call sits in its own try block, so any Exception raised while building or finishing
 * the event is dropped and the caller sees nothing.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class FBAnalytics {
    public enum FBAnalyticsAction {
        ADS_FACEBOOK_REQUEST,
        ADS_FACEBOOK_FAILURE,
        ADS_FACEBOOK_ONADLOADED
    }

    private FBAnalyticsAction action;
    private String placementId;
    /**
     * Cast to int at send time, so values past Integer.MAX_VALUE wrap: 2147483648 is sent as
     * -2147483648.
     */
    private long value;
    private String failureReason;
    /**
     * Only the load event reads this field.
     */
    private String network;

    public FBAnalytics(FBAnalyticsAction action) {
        this.action = action;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /**
     * The try blocks guard only the track calls; a null action fails in the switch itself, and
     * that NullPointerException still reaches the caller.
     */
    public void dispatch() {
        switch (action) {
            case ADS_FACEBOOK_REQUEST:
                try {
                    trackRequest();
                } catch (Exception ignore) {
                }
                break;
            case ADS_FACEBOOK_FAILURE:
                try {
                    trackFailure();
                } catch (Exception ignore) {
                }
                break;
            case ADS_FACEBOOK_ONADLOADED:
                try {
                    trackLoaded();
                } catch (Exception ignore) {
                }
                break;
        }
    }

    /**
     * The request event carries only the fixed version attributes and the placement ID as trigger;
     * value, network and failure reason are not sent.
     */
    private void trackRequest() {
        Track
                .event("ads_facebook_request")
                .category("Ads")
                .action("Ad Requested")
                .label("Facebook")
                .trigger(this.placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .feature("Monetization")
                .finish();
    }

    /**
     * failureReason is sent as label1, but the placement ID is sent only as the trigger, not as an
     * attribute.
     */
    private void trackFailure() {
        Track
                .event("ads_facebook_failure")
                .category("Ads")
                .action("Ad Request Failed")
                .label("Facebook")
                .value((int)this.value)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .interactive(false)
                .trigger(this.placementId)
                .label1(this.failureReason)
                .feature("Monetization")
                .finish();
    }

    private void trackLoaded() {
        Track
                .event("ads_facebook_on_ad_loaded")
                .category("Ads")
                .action("Ad Successfully Loaded")
                .label("Facebook")
                .value((int)this.value)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .add("Ads.Placement.ID", this.placementId)
                .add("Ads.Network", this.network)
                .add("Ads.Type", "Native")
                .interactive(false)
                .trigger(this.placementId)
                .feature("Monetization")
                .finish();
    }
}
