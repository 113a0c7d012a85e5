/*
 * Records two-click discovery events through Track: ad request, load, display and click, plus
 * article display and click on the discovery page. The object is built with one action. The caller
 * then sets the placement ID, value, ad labels, article labels and display position as the chosen
 * event needs, and calls dispatch. Ad events use constant network, offer, type and view type
 * attributes instead of fields, so only the placement, value, position and labels vary between
 * calls. The display and click handlers run inside try blocks that discard any Exception, while
 * the request and load handlers let exceptions reach the caller.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class TwoclickAdAnalytics {
    public enum TwoclickAdAnalyticsAction {
        TWOCLICK_POINTPRODUCT_AD_REQUEST,
        TWOCLICK_POINTPRODUCT_AD_FAILURE,
        TWOCLICK_POINTPRODUCT_ON_AD_LOADED,
        TWOCLICK_POINTPRODUCT_AD_DISPLAYED,
        TWOCLICK_POINTPRODUCT_AD_CLICKED,
        TWOCLICK_DIRECT_AD_REQUEST,
        TWOCLICK_DIRECT_AD_FAILURE,
        TWOCLICK_DIRECT_AD_LOADED,
        TWOCLICK_AD_DISPLAYED,
        TWOCLICK_AD_CLICKED,
        DISCOVERY_ARTICLE_DISPLAYED,
        DISCOVERY_ARTICLE_CLICKED
    }
    private TwoclickAdAnalytics.TwoclickAdAnalyticsAction action;

    private String placementId;
    /**
     * Held as an int and passed straight to value by both load events, so no cast is involved.
     */
    private int value;
    /**
     * adLabel1 to adLabel3 go to both the ad display and ad click events; adLabel4 goes only to
     * the click event.
     */
    private String adLabel1;
    private String adLabel2;
    private String adLabel3;
    private String adLabel4;
    /**
     * articleLabel2 is used twice by the article events, as the trigger and as label2;
     * articleLabel4 reaches only the article click event.
     */
    private String articleLabel1;
    private String articleLabel2;
    private String articleLabel3;
    private String articleLabel4;
    /**
     * Shared by the ad and article display and click events as the Ads.Display.Position attribute;
     * the request and load events do not read it.
     */
    private String displayPosition;

    public TwoclickAdAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction action) {
        this.action = action;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setArticleLabel1(String articleLabel1) { this.articleLabel1 = articleLabel1; }

    public void setArticleLabel3(String articleLabel3) { this.articleLabel3 = articleLabel3; }

    public void setArticleLabel2(String articleLabel2) { this.articleLabel2 = articleLabel2; }

    public void setAdLabel1(String adLabel1) { this.adLabel1 = adLabel1; }

    public void setDisplayPosition(String displayPosition) { this.displayPosition = displayPosition; }

    public void setAdLabel4(String adLabel4) { this.adLabel4 = adLabel4; }

    public void setValue(int value) { this.value = value; }

    public void setAdLabel2(String adLabel2) { this.adLabel2 = adLabel2; }

    public void setAdLabel3(String adLabel3) { this.adLabel3 = adLabel3; }

    public void setArticleLabel4(String articleLabel4) { this.articleLabel4 = articleLabel4; }

    /**
     * Each case runs one handler and then breaks, so case order does not matter. Only the display
     * and click handlers are wrapped in try blocks, so an exception from a request or load handler
     * propagates, and a null action throws from the switch.
     */
    public void dispatch() {
        switch (this.action) {
            case TWOCLICK_POINTPRODUCT_AD_REQUEST:
                trackPointProductRequest();
                break;

            case TWOCLICK_POINTPRODUCT_ON_AD_LOADED:
                trackPointProductLoaded();
                break;

            case TWOCLICK_AD_DISPLAYED:
                try {
                    trackPointProductDisplayed();
                } catch (Exception e) {
                    //give up;
                }
                break;

            case TWOCLICK_AD_CLICKED:
                try {
                    trackPointProductClicked();
                } catch (Exception e) {
                    //give up
                }
                break;

            case DISCOVERY_ARTICLE_DISPLAYED:
                try {
                    trackArticleDisplayed();
                } catch (Exception e) {
                    //give up;
                }
                break;

            case DISCOVERY_ARTICLE_CLICKED:
                try {
                    trackArticleClicked();
                } catch (Exception e) {
                    //give up
                }
                break;

            case TWOCLICK_DIRECT_AD_REQUEST:
                trackDirectRequest();
                break;

            case TWOCLICK_DIRECT_AD_LOADED:
                trackDirectLoaded();
                break;
        }
    }

    /**
     * Unlike the direct request, this event carries only the engine version and placement
     * attributes, and it labels itself Monetization Engine.
     */
    private void trackPointProductRequest() {
        Track
                .event("two_click_discovery_point_product_request")
                .category("Two click - Discovery")
                .action("Ad Requested")
                .label("Monetization Engine")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Placement.ID", this.placementId)
                .feature("Monetization")
                .finish();
    }
    /**
     * Network, offer, type and view type are constants here, so every direct request reports the
     * same values apart from the placement ID.
     */
    private void trackDirectRequest() {
        Track
                .event("two_click_discovery_direct_request")
                .category("Two click - Discovery")
                .action("Ad Requested")
                .label("Direct")
                .add("Ads.Network", "Direct")
                .add("Ads.Offer", "Two click - Discovery")
                .add("Ads.Type", "Two click")
                .add("Ads.Display.ViewType", "Icon View")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Placement.ID", this.placementId)
                .feature("Monetization")
                .finish();
    }

    /**
     * Sends the same constant attributes as trackDirectRequest plus value, so setValue(3) sends
     * value 3.
     */
    private void trackDirectLoaded() {
        Track
                .event("two_click_discovery_direct_on_ad_loaded")
                .value(value)
                .category("Two click - Discovery")
                .action("Ad Successfully Loaded")
                .label("Direct")
                .add("Ads.Network", "Direct")
                .add("Ads.Offer", "Two click - Discovery")
                .add("Ads.Type", "Two click")
                .add("Ads.Display.ViewType", "Icon View")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Placement.ID", placementId)
                .feature("Monetization")
                .finish();
    }

    /**
     * Labelled Monetization Engine, yet it sends the same constant attribute set as the direct
     * load event, including network Direct.
     */
    private void trackPointProductLoaded() {
        Track
                .event("two_click_discovery_point_product_on_ad_loaded")
                .value(value)
                .category("Two click - Discovery")
                .action("Ad Successfully Loaded")
                .label("Monetization Engine")
                .trigger(placementId)
                .interactive(false)
                .add("Ads.Network", "Direct")
                .add("Ads.Offer", "Two click - Discovery")
                .add("Ads.Type", "Two click")
                .add("Ads.Display.ViewType", "Icon View")
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Placement.ID", this.placementId)
                .feature("Monetization")
                .finish();
    }

    /**
     * Runs for TWOCLICK_AD_DISPLAYED. The placement ID serves as both label and trigger, and the
     * three ad labels fill label1 to label3.
     */
    private void trackPointProductDisplayed() {
        Track
                .event("two_click_discovery_point_product_ad_displayed")
                .category("Two click - Discovery")
                .action("Ad Displayed")
                .label(placementId)
                .trigger(placementId)
                .label1(this.adLabel1)
                .label2(this.adLabel2)
                .label3(this.adLabel3)
                .interactive(true)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Placement.ID", this.placementId)
                .add("Ads.Network", "Direct")
                .add("Ads.Offer", "Two click - Discovery")
                .add("Ads.Type", "Two click")
                .add("Ads.Display.ViewType", "Icon View")
                .add("Ads.Display.Position", this.displayPosition)
                .feature("Monetization")
                .finish();
    }

    /**
     * Runs for TWOCLICK_AD_CLICKED; it differs from the display event by adding adLabel4 and the
     * user initiated and desired flags.
     */
    private void trackPointProductClicked() {
        Track
                .event("two_click_discovery_point_product_ad_clicked")
                .category("Two click - Discovery")
                .action("Ad Clicked")
                .label(placementId)
                .trigger(placementId)
                .label1(this.adLabel1)
                .label2(this.adLabel2)
                .label3(this.adLabel3)
                .label4(this.adLabel4)
                .interactive(true)
                .userInitiated()
                .desired(true)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Placement.ID", this.placementId)
                .add("Ads.Network", "Direct")
                .add("Ads.Offer", "Two click - Discovery")
                .add("Ads.Type", "Two click")
                .add("Ads.Display.ViewType", "Icon View")
                .add("Ads.Display.Position", this.displayPosition)
                .feature("Monetization")
                .finish();
    }

    /**
     * Sets a screen on the event builder as well as a category, and attaches only the engine
     * version and position as attributes, with no placement ID.
     */
    private void trackArticleDisplayed() {
        Track
                .event("content_feed_discovery_article_displayed")
                .category("Content Feed - Discovery")
                .action("Article Displayed")
                .screen("Monetization - Content - Discovery Page")
                .trigger(this.articleLabel2)
                .label1(this.articleLabel1)
                .label2(this.articleLabel2)
                .label3(this.articleLabel3)
                .interactive(true)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Display.Position", this.displayPosition)
                .feature("Monetization")
                .finish();
    }

    /**
     * Same as the article display event, plus articleLabel4 as label4 and the user initiated and
     * desired flags.
     */
    private void trackArticleClicked() {
        Track
                .event("content_feed_discovery_article_clicked")
                .category("Content Feed - Discovery")
                .action("Article Clicked")
                .screen("Monetization - Content - Discovery Page")
                .trigger(this.articleLabel2)
                .label1(this.articleLabel1)
                .label2(this.articleLabel2)
                .label3(this.articleLabel3)
                .label4(this.articleLabel4)
                .interactive(true)
                .userInitiated()
                .desired(true)
                .add("Ads.Engine.Version", "4.1")
                .add("Ads.Display.Position", this.displayPosition)
                .feature("Monetization")
                .finish();
    }
}
