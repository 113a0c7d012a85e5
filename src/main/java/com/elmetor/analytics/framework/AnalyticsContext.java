/*
 * Holds the shared analytics state as one lazily created instance and builds it in initialize from
 * an IConfigurationManager. The steps run in a fixed order: flags from the "common" section, then
 * the telemetry sinks and a broadcaster over them, then the user attribute broadcaster on those
 * sinks, then the optional enrichment and scheduling managers. Trackers read the enabled flag, the
 * broadcaster and the enrichment manager from this object. A tracker takes the enrichment manager
 * when it is constructed, so a tracker made before initialize gets none.
 */
package com.elmetor.analytics.framework;

import android.content.Context;

import com.elmetor.analytics.framework.beatbox.BeatBoxManager;
import com.elmetor.analytics.framework.broadcast.Broadcaster;
import com.elmetor.analytics.framework.broadcast.IBroadcaster;
import com.elmetor.analytics.framework.broadcast.IUserAttributeBroadcaster;
import com.elmetor.analytics.framework.broadcast.UserAttributeBroadcaster;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;
import com.elmetor.analytics.framework.enrich.EnrichmentManager;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.sink.TelemetrySinkManager;

import java.util.List;

public class AnalyticsContext {

    private static final String TAG = "AnalyticsContext";
    private static AnalyticsContext mAnalyticsContext = null;
    private Context mContext;
    private IConfigurationManager mConfigurationManager;
    private IBroadcaster mBroadcaster;
    private TelemetrySinkManager mTelemetrySinkManager;
    private IUserAttributeBroadcaster mUserAttributeBroadcaster;
    /**
     * These defaults apply when "common" or its keys are absent: analytics on, debug off.
     */
    private boolean isEnable = true;
    private boolean isDebug = false;
    /**
     * Stays null unless the configuration lists enrichers, and Tracker skips enrichment while it
     * is null.
     */
    private EnrichmentManager enrichmentManager = null;
    private BeatBoxManager beatBoxManager;

    private AnalyticsContext() {
    }


    public boolean isEnable() {
        return isEnable;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public EnrichmentManager getEnrichmentManager() {
        return enrichmentManager;
    }

    public BeatBoxManager getBeatBoxManager() {
        return beatBoxManager;
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static AnalyticsContext getContext() {
        if (mAnalyticsContext == null)
            mAnalyticsContext = new AnalyticsContext();

        return mAnalyticsContext;
    }

    public IBroadcaster getBroadcaster() {
        return mBroadcaster;
    }

    /**
     * Replaces the broadcaster that initialize created; a later call to initialize overwrites it
     * again.
     */
    public void setBroadcaster(IBroadcaster broadcaster) {
        mBroadcaster = broadcaster;
    }

    public TelemetrySinkManager getTelemetrySinkManager() {
        return mTelemetrySinkManager;
    }

    public void initialize(Context context, IConfigurationManager configurationManager)
            throws InitializationException {
        mContext = context;
        mConfigurationManager = configurationManager;

        // This method is public, so it can be reached without the null check in Track.initialize.
        if (mConfigurationManager == null)
            throw new InitializationException("AnalyticsContext:ConfigurationManager is null");

        // The order matters because the user attribute broadcaster needs the sink manager built in
        // the step before it. A second call rebuilds the sinks and broadcasters, but enrichment
        // and BeatBox managers from an earlier call stay in place when the new configuration lists
        // none.
        initializeCommon();
        initializeTelemetrySinks();
        initializeUserAttributeBroadcaster();
        initializeEnrichers();
        initializeBeatBox();
    }

    private void initializeUserAttributeBroadcaster() {
        // The sink manager is assigned in initializeTelemetrySinks just before this, so this guard
        // matters only if that step has not run.
        if (mTelemetrySinkManager != null) {
            mUserAttributeBroadcaster = new UserAttributeBroadcaster(mTelemetrySinkManager);
        }
    }

    public IUserAttributeBroadcaster getUserAttributeBroadcaster() {
        return mUserAttributeBroadcaster;
    }


    private void initializeEnrichers() throws InitializationException {
        List<IConfiguration> enricherConfigurations = mConfigurationManager.getConfiguration().getConfigurations("enrichers");

        // A missing "enrichers" key, which gives null, and an empty array both leave
        // enrichmentManager as it was.
        if (enricherConfigurations != null && enricherConfigurations.size() > 0)
            enrichmentManager = new EnrichmentManager(mContext, enricherConfigurations);
    }

    private void initializeCommon() {
        // parseBoolean is true only for "true" in any letter case, so {"enabled": "yes"} or
        // {"enabled": 1} turns analytics off, while a missing key keeps the default.
        if (mConfigurationManager.getConfiguration().getConfiguration("common") != null) {
            if (mConfigurationManager.getConfiguration().getConfiguration("common").getValue("enabled") != null) {
                isEnable = Boolean.parseBoolean(mConfigurationManager.getConfiguration().getConfiguration("common").getValue("enabled"));
            }
            if (mConfigurationManager.getConfiguration().getConfiguration("common").getValue("debug") != null) {
                isDebug = Boolean.parseBoolean(mConfigurationManager.getConfiguration().getConfiguration("common").getValue("debug"));
            }
        }
    }

    private void initializeTelemetrySinks() throws InitializationException {
        // The sink manager receives the "common" section and the "telemetrySinks" list as they
        // are, and either one may be null when missing.
        mTelemetrySinkManager = new TelemetrySinkManager(
                mContext,
                mConfigurationManager.getConfiguration().getConfiguration("common"),
                mConfigurationManager.getConfiguration().getConfigurations("telemetrySinks"));

        // Tracker.finish sends each finished tracker through this broadcaster, which wraps the
        // sink manager.
        mBroadcaster = new Broadcaster(mTelemetrySinkManager);
    }

    private void initializeBeatBox() throws InitializationException {
        // Reads the "schedulers" list; as with enrichers, a missing or empty list creates no
        // BeatBoxManager.
        List<IConfiguration> beatBoxConfigurations = mConfigurationManager.getConfiguration().getConfigurations("schedulers");

        if (beatBoxConfigurations != null && beatBoxConfigurations.size() != 0)
            beatBoxManager = new BeatBoxManager(mContext, beatBoxConfigurations);
    }


}
