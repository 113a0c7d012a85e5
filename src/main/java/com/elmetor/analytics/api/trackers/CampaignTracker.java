package com.elmetor.analytics.api.trackers;

import android.content.Context;

import com.elmetor.analytics.api.Keys;

/**
 * This class models an Analytics campaign tracker
 */
public class CampaignTracker extends AnalyticsTracker {

    public CampaignTracker(String identifier) {
        // The unique identifier is prefixed, for example "spring" becomes "campaign_spring", while
        // the campaign name keeps the raw identifier.
        super(AnalyticsTrackerType.CAMPAIGN, "campaign_" + identifier);
        // A null identifier produces "campaign_null" as the identifier, but no name entry, because
        // null values are dropped.
        name(identifier);
    }

    @Deprecated
    public CampaignTracker(Context context, String identifier) {
        super(context, AnalyticsTrackerType.CAMPAIGN, "campaign_" + identifier);
        name(identifier);
    }

    /**
     * Sets the campaign name for this tracker
     *
     * @param value The campaign name
     * @return this
     */
    public CampaignTracker name(String value) {
        add(Keys.Campaign.CAMPAIGN_NAME.value, value);
        return this;
    }

    /**
     * Sets the campaign source for this tracker
     *
     * @param value The campaign source
     * @return this
     */
    public CampaignTracker source(String value) {
        add(Keys.Campaign.CAMPAIGN_SOURCE.value, value);
        return this;
    }

    /**
     * Sets the campaign medium for this tracker
     *
     * @param value The campaign medium
     * @return this
     */
    public CampaignTracker medium(String value) {
        add(Keys.Campaign.CAMPAIGN_MEDIUM.value, value);
        return this;
    }
}
