/*
 * Records five steps of a point-product ad as Track events in the Ads category: request, load,
 * failure, display and click. After constructing the object with one action, the caller sets
 * whichever fields that step uses and then calls dispatch. dispatch runs the matching track method
 * inside its own try block and discards any Exception. Display and click events carry the most
 * data: they use the placement ID as both label and trigger, and they attach network, offer,
 * layout, position and view type as named attributes. The int label fields are turned into text
 * with String.valueOf, so an unset one is sent as the string 0.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class PointproductAnalytics {
    public enum PointProductActions {
        AD_CLICKED,
        AD_REQUEST,
        AD_FAILURE,
        AD_ONLOADED,
        AD_DISPLAYED
    }

    private PointProductActions action;
    private String placementId;
    /**
     * label1Value and label2Value go to both the display and click events; label3Value and
     * label4Value go only to the click event.
     */
    private int label1Value;
    private int label2Value;
    private String network;
    private String offer;
    private String displayLayout;
    private String displayPosition;
    private String viewType;
    private int label3Value;
    private int label4Value;
    /**
     * Read only by trackFailure, where it fills label1; that event sends none of the int label
     * fields.
     */
    private String failureReason;
    /**
     * Sent as an int by the failure and load events, so a long outside int range wraps: 3000000000
     * is sent as -1294967296.
     */
    private long value;

    public PointproductAnalytics(PointProductActions action) { this.action = action; }

    public void setPlacementId(String placementId) { this.placementId = placementId; }

    public void setNetwork(String network) { this.network = network; }

    public void setOffer(String offer) { this.offer = offer; }

    public void setLabel3Value(int label3Value) { this.label3Value = label3Value; }

    public void setFailureReason(String failureReason) { this.failureReason = failureReason; }

    public void setValue(long value) { this.value = value; }

    public void setLabel1Value(int label1Value) { this.label1Value = label1Value; }

    public void setLabel2Value(int label2Value) { this.label2Value = label2Value; }

    public void setDisplayLayout(String displayLayout) { this.displayLayout = displayLayout; }

    public void setDisplayPosition(String displayPosition) { this.displayPosition = displayPosition; }

    public void setLabel4Value(int label4Value) { this.label4Value = label4Value; }

    public void setViewType(String viewType) { this.viewType = viewType; }

    /**
     * A null action throws from the switch itself, outside every try block, so that exception
     * still reaches the caller.
     */
    public void dispatch() {
        switch (this.action) {
            case AD_CLICKED:
                try {
                    trackAdClicked();
                } catch (Exception e) {
                    //give up
                }
                break;
            case AD_REQUEST:
                try {
                    trackRequest();
                } catch (Exception e) {
                    //give up
                }
                break;
            case AD_FAILURE:
                try {
                    trackFailure();
                } catch (Exception e) {
                    //give up
                }
                break;
            case AD_ONLOADED:
                try {
                    trackAdLoaded();
                } catch (Exception e) {
                    //give up
                }
                break;
            case AD_DISPLAYED:
                try {
                    trackAdDisplayed();
                } catch (Exception e) {
                    //give up
                }
                break;
        }
    }

    /**
     * This is the only event here marked user initiated and desired. label1 to label4 carry the
     * four int fields as decimal strings, so setLabel1Value(12) sends the string 12.
     */
    private void trackAdClicked() {
        Track
                .event("ads_point_product_ad_clicked")
                .category("Ads")
                .action("Ad Clicked")
                .label(placementId)
                .label1(String.valueOf(this.label1Value))
                .label2(String.valueOf(this.label2Value))
                .label3(String.valueOf(this.label3Value))
                .label4(String.valueOf(this.label4Value))
                .interactive(true)
                .desired(true)
                .userInitiated()
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .add("Ads.Firebase.Version", "9.6.1")
                .add("Ads.Placement.ID", this.placementId)
                .add("Ads.Network", this.network)
                .add("Ads.Offer", this.offer)
                .add("Ads.Type", "Native")
                .add("Ads.Display.Layout", this.displayLayout)
                .add("Ads.Display.Position", this.displayPosition)
                .add("Ads.Display.ViewType", this.viewType)
                .trigger(placementId)
                .feature("Monetization")
                .finish();
    }

    /**
     * The request event sends only the fixed engine version attribute, and the placement ID
     * appears only as the trigger.
     */
    private void trackRequest() {
        Track
                .event("ads_point_product_request")
                .category("Ads")
                .action("Ad Requested")
                .label("Monetization Engine")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .feature("Monetization")
                .finish();
    }

    /**
     * The label is the fixed Monetization Engine string, whereas the display and click events use
     * the placement ID as their label.
     */
    private void trackFailure() {
        Track
                .event("ads_point_product_failure")
                .category("Ads")
                .action("Ad Request Failed")
                .label("Monetization Engine")
                .value((int)this.value)
                .trigger(this.placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .label1(this.failureReason)
                .feature("Monetization")
                .finish();
    }

    /**
     * Adds placement, network, offer and layout as attributes but not position or view type, which
     * only the display and click events carry.
     */
    private void trackAdLoaded() {
        Track
                .event("ads_point_product_on_ad_loaded")
                .category("Ads")
                .action("Ad Successfully Loaded")
                .label("Monetization Engine")
                .value((int)this.value)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Placement.ID", this.placementId)
                .add("Ads.Network", this.network)
                .add("Ads.Offer", this.offer)
                .add("Ads.Type", "Native")
                .add("Ads.Display.Layout", this.displayLayout)
                .interactive(false)
                .trigger(this.placementId)
                .feature("Monetization")
                .finish();
    }

    /**
     * Matches trackAdClicked except that it is not marked user initiated or desired and sends only
     * label1 and label2.
     */
    private void trackAdDisplayed() {
        Track
                .event("ads_point_product_ad_displayed")
                .category("Ads")
                .action("Ad Displayed")
                .label(placementId)
                .trigger(placementId)
                .label1(String.valueOf(this.label1Value))
                .label2(String.valueOf(this.label2Value))
                .interactive(true)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.FAN.Version", "4.22.1")
                .add("Ads.Firebase.Version", "9.6.1")
                .add("Ads.Placement.ID", this.placementId)
                .add("Ads.Network", this.network)
                .add("Ads.Offer", this.offer)
                .add("Ads.Type", "Native")
                .add("Ads.Display.Layout", this.displayLayout)
                .add("Ads.Display.Position", this.displayPosition)
                .add("Ads.Display.ViewType", this.viewType)
                .feature("Monetization")
                .finish();
    }
}
