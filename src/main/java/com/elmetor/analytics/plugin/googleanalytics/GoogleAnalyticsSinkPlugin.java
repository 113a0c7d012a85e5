package com.elmetor.analytics.plugin.googleanalytics;

import static com.elmetor.analytics.plugin.googleanalytics.constants.GAKeys.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;
import com.elmetor.analytics.framework.sink.TelemetrySink;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoogleAnalyticsSinkPlugin extends TelemetrySink {
    
    // Will transform the Campaign Name to Event Action.
    private static final String PRE_CAMPAIGN_NAME = "Campaign: ";
    // Campaign keys transformed to pre-defined Google Analytics(GA) action
    private static final String PRE_CAMPAIGN_CATEGORY = "Campaign Tracking";
    public static final String HIGH_LEVEL_CAMPAIGN_URL = "Campaign.URL";
    public static final String HIGH_LEVEL_CAMPAIGN_NAME = "Campaign.Name";
    public static final String HIGH_LEVEL_CAMPAIGN_SOURCE = "Campaign.Source";
    public static final String HIGH_LEVEL_CAMPAIGN_MEDIUM = "Campaign.Medium";
    public static final String HIGH_LEVEL_HIT_TYPE = "Event.Type";

    // Debug TAG
    private static final String TAG = "GASinkPlugin";

    // Google Analytics Tracker Object
    Tracker mTracker;

    public GoogleAnalyticsSinkPlugin(Context context, IConfiguration config) throws InitializationException {
        super(context, config);
    }

    /**
     * High level data keys conversion from HL keys to GA keys
     * 
     * @return mapping of high level keys to GA keys
     */
    @Override
    protected Map<String, String> defaultKeyMap() {
        Map<String, String> keyMapping = new HashMap<String, String>();
        // Event High Level Keys
        keyMapping.put(HIGH_LEVEL_HIT_TYPE, GA_HIT_TYPE.value);
        keyMapping.put("Event.Action", GA_EVENT_ACTION.value);
        keyMapping.put("Event.Label", GA_EVENT_LABEL.value);
        keyMapping.put("Event.Value", GA_EVENT_VALUE.value);
        keyMapping.put("Event.UniqueId", GA_UNIQUE_IDENTIFIER.value);
        keyMapping.put("Event.Screen", GA_EVENT_SCREEN.value);
        keyMapping.put("Event.Feature", GA_EVENT_FEATURE.value);
        keyMapping.put("Event.Trigger", GA_TRIGGER.value);
        keyMapping.put("Event.UserIdentifier", GA_PRODUCT_USER.value);
        // Engagement high level keys
        keyMapping.put("Engagement.Interactive", GA_NON_INTERACTIVE.value);
        keyMapping.put("Engagement.Desired", GA_DESIRED.value);
        keyMapping.put("Engagement.UserInitiated", GA_USER_INITIATED.value);
        keyMapping.put("Event.Category", GA_EVENT_CATEGORY.value);
        // Exception high level keys
        keyMapping.put("Exception.Detail", GA_EXCEPTION_DETAIL.value);
        keyMapping.put("Exception.Crash", GA_EXCEPTION_CRASH.value);
        // Timing High Level Keys
        keyMapping.put("Timing.Category", GA_TIMING_CATEGORY.value);
        keyMapping.put("Timing.Variable", GA_TIMING_VARIABLE.value);
        keyMapping.put("Timing.Label", GA_TIMING_LABEL.value);
        keyMapping.put("Timing.Time", GA_TIMING_TIME.value);
        // Campaign High Level Keys
        keyMapping.put(HIGH_LEVEL_CAMPAIGN_NAME, GA_CAMPAIGN_NAME.value);
        keyMapping.put(HIGH_LEVEL_CAMPAIGN_SOURCE, GA_CAMPAIGN_SOURCE.value);
        keyMapping.put(HIGH_LEVEL_CAMPAIGN_MEDIUM, GA_CAMPAIGN_MEDIUM.value);
        // Product high level data
        keyMapping.put("Product.Affiliate", GA_PRODUCT_AFFILIATE.value);
        keyMapping.put("Product.Package", GA_PRODUCT_PACKAGE.value);
        keyMapping.put("Product.License", GA_PRODUCT_LICENSE.value);
        // Private keys
        keyMapping.put("application_debug", GA_CONFIG_APPLICATION_DEBUG.value);

        return keyMapping;
    }

    @Override
    protected boolean post(Map<String, String> eventData) {
        boolean isEventSend = false;
        // Null or empty maps are not sent and report false; any non-empty map is handed to the
        // tracker and reports true.
        if (eventData != null && eventData.size() != 0) {
            if (AnalyticsContext.getContext().isDebug()) {
                Log.v(TAG, "after::" + new JSONObject(eventData).toString());
            }
            mTracker.send(eventData);
            isEventSend = true;
        }
        return isEventSend;
    }

    /**
     * Plugin Configuration initialization
     */
    @Override
    protected void initializeOptions(IConfiguration configuration) throws InitializationException {
        // With a null configuration no tracker is created, so post would fail on the null
        // mTracker.
        if (configuration != null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);

            // Mandatory fields
            String trackerId = configuration.getValue("trackerId");
            // TrackerId is the only mandatory option; an empty or absent value stops plugin
            // initialization.
            if (TextUtils.isEmpty(trackerId)) {
                throw new InitializationException("Mandatory field TrackerId is missing for Google Analytic Plugin");
            }

            String dispatchInterval = configuration.getValue("dispatchInterval");
            if (configuration.getValue("dispatchInterval") != null) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, which
                // escapes this method rather than being skipped.
                analytics.setLocalDispatchPeriod(Integer.parseInt(dispatchInterval));
            }
            String dryRun = configuration.getValue("dryRun");
            if (configuration.getValue("dryRun") != null) {
                // The flag is passed as given, so any text other than "true" in any case parses to
                // false.
                analytics.setDryRun(Boolean.parseBoolean(dryRun));
            }
            String optOut = configuration.getValue("AppLevelOptout");
            if (configuration.getValue("AppLevelOptout") != null) {
                analytics.setAppOptOut(Boolean.parseBoolean(optOut));
            }

            // Create Default Tracker
            mTracker = analytics.newTracker(trackerId);
            // Make sure default tracker will receive Uncaught Exception
            mTracker.enableExceptionReporting(true);

            String sampleFrequency = configuration.getValue("SampleFrequency");
            // SampleFrequency must parse as a double; a malformed value throws
            // NumberFormatException out of this method.
            if (configuration.getValue("SampleFrequency") != null) {
                mTracker.setSampleRate(Double.parseDouble(sampleFrequency));
            }

            String sessionTimeout = configuration.getValue("SessionTimeout");
            // SessionTimeout must parse as a long; a malformed value throws NumberFormatException
            // out of this method.
            if (configuration.getValue("SessionTimeout") != null) {
                mTracker.setSessionTimeout(Long.parseLong(sessionTimeout));
            }
        }

    }

    @Override
    public boolean userAttribute(Map<String, String> userItem) {
        // Nothing to do, no operation
        return true;
    }

    @Override
    protected Map<String, String> transform(Map<String, String> eventDetail) {
        // Transform Campaign Data
        if ("Campaign".equalsIgnoreCase(eventDetail.get(HIGH_LEVEL_HIT_TYPE))) {
            // Transforming Campaign details, will be sent as Event.
            eventDetail = transformCampaignData(eventDetail);
        }

        // The order matters: hit type, then user id, then interactivity all read GA keys produced
        // by this mapping.
        eventDetail = super.transform(eventDetail);
        // Validate the HitType
        eventDetail = validateHitType(eventDetail);
        // Adding user Id
        eventDetail = validateUserId(eventDetail);
        // Validate Interactive and Non Interactive event
        eventDetail = validateInteractiveAndNonInteractive(eventDetail);
        return eventDetail;
    }

    /**
     * Converts the Hit Type value to the one GA expects
     * 
     * @param eventDetail event data
     * @return the event data
     */
    private Map<String, String> validateHitType(Map<String, String> eventDetail) {
        // Without a mapped hit type, a Campaign.URL entry is parsed and its fields merged in; the
        // URL key itself is removed.
        if (!eventDetail.containsKey(GA_HIT_TYPE.value)) {
            // GA Hit Type is not available,
            if (eventDetail.get(HIGH_LEVEL_CAMPAIGN_URL) != null) {
                eventDetail.putAll(new HitBuilders.a().setCampaignParamsFromUrl(eventDetail.remove(HIGH_LEVEL_CAMPAIGN_URL)).build());
            }
        } else {
            // Only these five exact, case-sensitive names are rewritten; any other hit type value
            // passes through unchanged.
            if ("Screen".equals(eventDetail.get(GA_HIT_TYPE.value))) {
                eventDetail.put(GA_HIT_TYPE.value, "screenview");
            } else if ("Event".equals(eventDetail.get(GA_HIT_TYPE.value))) {
                eventDetail.put(GA_HIT_TYPE.value, "event");
            } else if ("Exception".equals(eventDetail.get(GA_HIT_TYPE.value))) {
                eventDetail.put(GA_HIT_TYPE.value, "exception");
            } else if ("Timing".equals(eventDetail.get(GA_HIT_TYPE.value))) {
                eventDetail.put(GA_HIT_TYPE.value, "timing");
            } else if ("Transaction".equals(eventDetail.get(GA_HIT_TYPE.value))) {
                eventDetail.put(GA_HIT_TYPE.value, "transaction");
            }
        }

        return eventDetail;
    }

    private Map<String, String> validateInteractiveAndNonInteractive(Map<String, String> eventDetail) {
        //Should pass 1 for application crash exception
        if(eventDetail.containsKey(GA_EXCEPTION_CRASH.value)){     
            // A crash flag of "false" or "0" becomes "0"; any other value is forced to "1".
            String crash = eventDetail.get(GA_EXCEPTION_CRASH.value);
            eventDetail.put(GA_EXCEPTION_CRASH.value, ("false".equalsIgnoreCase(crash) || "0".equals(crash)) ? "0" : "1");
        }
        //For interactive and screen event transform value to 1 and 0 from Interactive and Non Interactive
        if (eventDetail.containsKey(GA_NON_INTERACTIVE.value)) {
            // Values other than exactly "Non Interactive" or "Interactive" are left as they
            // are, and no interactive key is added.
            if ("Non Interactive".equals(eventDetail.get(GA_NON_INTERACTIVE.value))) {
                eventDetail.put(GA_NON_INTERACTIVE.value, "1");
                eventDetail.put(GA_INTERACTIVE.value, "0");
            } else if ("Interactive".equals(eventDetail.get(GA_NON_INTERACTIVE.value))) {
                eventDetail.put(GA_NON_INTERACTIVE.value, "0");
                eventDetail.put(GA_INTERACTIVE.value, "1");
            }
        }
        
        //Fetching the application debug mode through application flag
        boolean debug = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // The debug marker depends on the app's debuggable flag, not on any configuration value.
        if (debug) {
            // If application is debuggable then mark the event as "debug"
            eventDetail.put(GA_CONFIG_APPLICATION_DEBUG.value, "debug");
        }
        return eventDetail;
    }

    private Map<String, String> validateUserId(Map<String, String> eventDetail) {
        //Adding user identifier field in required attribute
        if(eventDetail.containsKey(GA_PRODUCT_USER.value)){
            // The product user value is copied, so both the product and the user identifier keys
            // are sent.
            eventDetail.put(GA_USER_IDENTIFIER.value, eventDetail.get(GA_PRODUCT_USER.value));
        }
        return eventDetail;
    }

    /**
     * Pre-Transform the Campaign data to Event type
     * 
     * @param campaignEvent campaign event data
     * @return Map<String, String>
     */
    private Map<String, String> transformCampaignData(Map<String, String> campaignEvent) {
        // Setting Hit type as Event.
        campaignEvent.put(GA_HIT_TYPE.value, "event");
        // The Campaign type key is dropped so that super.transform does not map it back over the
        // "event" hit type.
        campaignEvent.remove(HIGH_LEVEL_HIT_TYPE);

        // Setting Campaign Category
        campaignEvent.put(GA_EVENT_CATEGORY.value, PRE_CAMPAIGN_CATEGORY);

        // Setting Campaign Action
        campaignEvent.put(GA_EVENT_ACTION.value, PRE_CAMPAIGN_NAME + campaignEvent.get(HIGH_LEVEL_CAMPAIGN_NAME));

        // Setting campaign Label
        String campaignSource = "";

        // The label is "source/medium", "source/" or "/medium" depending on which parts are
        // non-empty, e.g. source "mail" and medium "cpc" give "mail/cpc".
        if (campaignEvent.get(HIGH_LEVEL_CAMPAIGN_SOURCE) != null && !"".equals(campaignEvent.get(HIGH_LEVEL_CAMPAIGN_SOURCE))) {
            campaignSource = campaignEvent.get(HIGH_LEVEL_CAMPAIGN_SOURCE) + "/";
        }

        if (campaignEvent.get(HIGH_LEVEL_CAMPAIGN_MEDIUM) != null && !"".equals(campaignEvent.get(HIGH_LEVEL_CAMPAIGN_MEDIUM))) {
            int pos = campaignSource.indexOf('/');
            if (pos == -1) {
                campaignSource = "/" + campaignEvent.get(HIGH_LEVEL_CAMPAIGN_MEDIUM);
            } else {
                campaignSource = campaignSource + campaignEvent.get(HIGH_LEVEL_CAMPAIGN_MEDIUM);
            }
        }

        // With neither source nor medium present, no label is set.
        if (!"".equals(campaignSource)) {
            campaignEvent.put(GA_EVENT_LABEL.value, campaignSource);
        }

        return campaignEvent;
    }
}
