package com.elmetor.analytics.api;

import android.content.Context;
import android.text.TextUtils;

import com.elmetor.analytics.api.trackers.CampaignTracker;
import com.elmetor.analytics.api.trackers.EventTracker;
import com.elmetor.analytics.api.trackers.ExceptionTracker;
import com.elmetor.analytics.api.trackers.RawTracker;
import com.elmetor.analytics.api.trackers.ScreenTracker;
import com.elmetor.analytics.api.trackers.TimingTracker;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.IUserAttribute;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.userattribute.UserAttributes;

/**
 * Entry point to the Analytics API
 * Call initialize before using any other methods.
 */
public class Track {
    private static final String TAG = "Track";

    /**
     * Kept statically for the whole process and replaced by each later initialize call.
     */
    private static Context mContext;

    /**
     * This method initializes the Analytics SDK.
     *
     * @param context      the host app's context
     * @param configuraton the configuration manager
     * @throws InitializationException if the analytics context cannot be initialized
     */
    public static void initialize(Context context, IConfigurationManager configuraton)
            throws InitializationException {
        // The context is stored before the null check, so a null context still overwrites the
        // previously stored one.
        mContext = context;
        if (mContext == null)
            throw new NullPointerException("Context is null");

        if (configuraton == null)
            throw new NullPointerException("Configuration Manager is null");

        // Any InitializationException from the shared analytics context propagates to the caller
        // unchanged.
        AnalyticsContext.getContext().initialize(mContext, configuraton);
    }

    /**
     * This is a convenience method to create an Analytics event
     *
     * @param identifier The identifier for the tracker
     * @return The customizable event tracker
     */
    public static EventTracker event(String identifier) {
        // Each call builds a new tracker; nothing is sent until finish is called on it.
        return new EventTracker(identifier);
    }

    /**
     * This is a convenience method to create a Screen view event
     *
     * @param identifier The identifier for the tracker
     * @return The customizable screen tracker
     */
    public static ScreenTracker screen(String identifier) {
        return new ScreenTracker(identifier);
    }

    /**
     * This is a convenience method to create an Analytics Campaign
     *
     * @param identifier The identifier for the tracker
     * @return The customizable campaign tracker
     */
    public static CampaignTracker campaign(String identifier) {
        return new CampaignTracker(identifier);
    }

    /**
     * This is a convenience method to create an Analytics Timing event
     *
     * @param identifier The identifier for the tracker
     * @return The customizable timing tracker
     */
    public static TimingTracker timing(String identifier) {
        return new TimingTracker(identifier);
    }

    /**
     * This is a convenience method to create an Analytics Exception event
     *
     * @param identifier The identifier for the tracker
     * @return The customizable exception tracker
     */
    public static ExceptionTracker exception(String identifier) {
        return new ExceptionTracker(identifier);
    }

    /**
     * This is a convenience method to create a raw tracker from a campaign URL
     *
     * @param campaignURL The campaign URL
     * @return A raw tracker with just the campaign URL, or an empty one if the URL is empty
     */
    public static RawTracker campaignUrl(String campaignURL) {
        RawTracker tracker = new RawTracker();
        // An empty or null URL yields a tracker whose store is empty, and finish on an empty store
        // returns false without broadcasting.
        if (!TextUtils.isEmpty(campaignURL))
            tracker.add(Keys.Campaign.CAMPAIGN_URL.value, campaignURL);
        return tracker;
    }

    /**
     * This is a convenience method to create an Analytics user attribute
     *
     * @return The customizable user attribute
     */
    public static IUserAttribute userAttribute() {
        // Returns a fresh attribute builder that is not tied to any tracker.
        return new UserAttributes();
    }
}
