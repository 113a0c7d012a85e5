/*
 * Records a screen view of the discovery page through Track.screen, marked as user initiated and
 * desired. The placement ID goes as the trigger and the extra label as label1. The caller sets the
 * fields and then calls dispatch, and any Exception from the Track chain is caught and dropped.
 */
package com.zenrivio.admediation.analytics;

import com.elmetor.analytics.api.Track;

public class GeneralAnalytics {
    public enum GeneralAnalyticsAction {
        DISCOVERGYPAGE,
    }

    private GeneralAnalyticsAction action;
    private String placementId;
    private String extraLabel;

    public void setPlacementId(String placementId) { this.placementId = placementId; }

    public void setExtraLabel(String extraLabel) { this.extraLabel = extraLabel; }

    public GeneralAnalytics(GeneralAnalyticsAction action) {
        this.action = action;
    }

    /**
     * The enum has a single constant, so each dispatch with a non-null action builds this one
     * screen event.
     */
    public void dispatch() {
        switch (this.action) {
            case DISCOVERGYPAGE:
                try {
                    trackDiscoveryPage();
                } catch (Exception e) {
                    //give up
                }
                break;
        }
    }

    private void trackDiscoveryPage() {
        Track
            .screen("Monetization - Content - Discovery Page")
            .trigger(this.placementId)
            .userInitiated()
            .desired(true)
            .add("Ads.Engine.Version", "4.1")
            .label1(this.extraLabel)
            .feature("Monetization")
            .finish();
    }
}
