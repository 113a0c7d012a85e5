/*
 * Holds a flat set of policy settings (on/off flags, intervals, counts and comma-separated
 * strings) and converts them to and from JSON under fixed snake_case keys. load reads every field
 * from a JSON string through a JsonExtractor that createPolicyPrefs supplies. toJson writes the
 * same keys into a JSONObject that createJsonObject supplies, mostly as String.valueOf text.
 * PolicyDefaults.createDefaultConfig fills a fresh instance through the setters. PolicyRefreshTask
 * reads the refresh interval from a document's settings to set its own period. The class has no
 * synchronization, so callers coordinate any shared use themselves.
 */
package com.zenrivio.csp.internal.base.policy;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.json.JsonExtractor;

/**
* Represents the csp PolicyConfig.
*/

public class PolicyConfig {
    /**
     * Read from policy_expiry; createDefaultConfig sets 9000.
     */
    private int policyExpiry;
    /**
     * Read from policyrefresh_task_interval and defaulted to 600. PolicyRefreshTask.getFrequency
     * uses it as its period in seconds only when it is above 0, and otherwise falls back to 1800.
     */
    private int policyRefreshInterval;
    /**
     * Kept as an int flag, not a boolean, and read with extractInt. The defaults set it to 1, and
     * the reportEventFlume field below to 3.
     */
    private int analyticsServerFlag;
    private int reportEventFlume;
    /**
     * Read from event_data_collection and defaulted to true. The per-type flags that follow are
     * separate fields, and nothing in this class combines them with this one.
     */
    private boolean eventDataCollection;
    private boolean logEventEnabled;
    private boolean exceptionEventEnabled;
    private boolean instruEventEnabled;
    private boolean genAppEventEnabled;
    private boolean warningEventEnabled;
    /**
     * Per-type upload intervals come from the *_upload_interval keys. The defaults are log 7200,
     * exception 0, warning 1400, instrumentation 7200 and GenApp 14400.
     */
    private int logEventUploadInterval;
    private int exceptionEventUploadInterval;
    private int warningEventUploadInterval;
    private int instruUploadInterval;
    private int genAppEventUploadInterval;
    private int enrollmentDataUploadInterval;
    /**
     * Read from maxnonce_count; the defaults set it to 10.
     */
    private int maxNonceCount;
    /**
     * Read from contextenroll_datachange_delay; the defaults set it to 300, the same as
     * enrollmentSyncInterval below.
     */
    private int contextEnrollDelay;
    private int enrollmentSyncInterval;
    /**
     * createDefaultConfig never sets the immediate-upload flags or the two key strings, so a
     * default config has false here and null below. toJson writes these two flags as JSON booleans
     * rather than strings.
     */
    private boolean enrollmentImmediateUploadEnabled;
    private boolean enrollmentImmediateUploadUserInfoEnabled;
    /**
     * Key lists stored as raw strings from keys_for_immediate_enrollment and
     * user_info_keys_for_immediate_enrollment. No parsing of them happens in this class.
     */
    private String immediateEnrollmentKeys;
    private String immediateEnrollmentUserInfoKeys;
    /**
     * Read from server_down_retrycount and server_down_ttl. The defaults are 2 retries and a TTL
     * of 300.
     */
    private int serverDownRetryCount;
    private int serverDownTtl;
    /**
     * Package-private, unlike most fields, so classes in this package can reach it directly. It is
     * stored under csp_ft_params2. The defaults fill it with a comma-separated list of field
     * names.
     */
    String ftParams;


    /**
     * The five CDC TTLs each have their own fallback of 30 in load when extraction throws.
     * createDefaultConfig uses 30 for all of them except cdcTtlUpdateDevice, which it sets to
     * 86400.
     */
    private int cdcTtlDeepSecurity;
    private int cdcTtlDeviceList;
    private int cdcTtlUnprotectedDeviceList;
    private int cdcTtlUpdateDevice;
    private int cdcTtlDiscoverDevice;
    /**
     * The defaults are 86400 for the device discovery upload interval, 900 for the first-device
     * upload, 50 devices per upload and 5 days of device history.
     */
    private int deviceDiscoveryUploadInterval;
    private int cdcTtlFirstDeviceUpload;
    private int cdcMaxDevicesPerUpload;
    private int cdcDeviceHistoryAgeDays;
    private int contextUploadInterval;
    private int genericCacheTaskInterval;
    /**
     * The only long settings in the class: they are read with extractLong. The defaults are flush
     * 86400, channel 900 and acknowledgement 86400.
     */
    private long messageFlushInterval;
    private long channelTaskInterval;
    private long messageAckInterval;

    /**
     * This group is package-private and shares no visibility modifier with the private fields. The
     * defaults are 100 devices seen, 30 days of age, 5 for a crowded network and 5 networks.
     */
    int maxDevicesSeenInLastNdays;
    int maxDeviceAgeFilterInDays;
    int maxDevicesToUploadForCrowdedNetwork;
    /**
     * A comma-separated string kept as-is; the defaults set it to "30,5,1".
     */
    String networkHeuristics;
    int maxNetworkCount;
    /**
     * A comma-separated list kept unparsed here; the defaults use "300,600,1200,7200" with retry
     * disabled and reporting enabled.
     */
    String exponentialRetryStats;
    boolean exponentialRetryEnabled;
    boolean exponentialRetryReportingEnabled;
    /**
     * The defaults are a pending interval of 1, a time range of "0,1", and both randomization
     * flags true.
     */
    int randomizationPendingInterval;
    String randomizationTimeRange;
    boolean randomizationEnabled;
    boolean randomizationReportingEnabled;

    /**
     * Set only by load, from custom_events, re_sourceids_blacklist and re_metering_nodes.
     * createDefaultConfig leaves all three null, so toJson omits them.
     */
    private String customEvents;
    private String reSourceIdsBlacklist;
    private String reMeteringNodes;
    /**
     * The defaults turn on size restriction and rejected-event reporting, and cap both a single
     * event and a batch at 1048576.
     */
    private boolean reSizeRestrictionEnabled;
    private boolean reReportRejectedEvent;
    private int reMaxSizeEvent;
    private int reMaxUploadSizeBatch;
    private boolean reLogDataEnabled;
    private int reLogByteCount;

    /**
     * Constructs policy config object
     */
    public PolicyConfig() {
   }

    /**
     * Loads content from json string.
     *
     * @param jsonString Content in JSON string.
     * @return true iff successful.
     */
    public boolean load(final String jsonString) {
        // parse JSON and restore policy configuration
        boolean rv = true;
        // The extractor comes from createPolicyPrefs, which is public and non-final, so a subclass
        // can supply a different extractor for this load.
        JsonExtractor prefs = createPolicyPrefs();
        try {
            // The content loaded here is the source for every extract call below. If it cannot be
            // loaded, control goes straight to the outer catch with no field changed.
            prefs.load(jsonString, false);
            // Fields are assigned one by one in this order. If any read outside the nested CDC
            // blocks throws, the outer catch takes over: fields already assigned keep their new
            // values, later fields keep their previous ones, and load returns false.
            policyExpiry = prefs.extractInt("policy_expiry", false, false);
            policyRefreshInterval = prefs.extractInt("policyrefresh_task_interval", false, false);
            analyticsServerFlag = prefs.extractInt("analytics_server_flag", false, false);
            reportEventFlume = prefs.extractInt("reportevent_flume", false, false);
            eventDataCollection = prefs.extractBoolean("event_data_collection", false, false);
            logEventEnabled = prefs.extractBoolean("log_event_enabled", false, false);
            exceptionEventEnabled = prefs.extractBoolean("exception_event_enabled", false, false);
            instruEventEnabled = prefs.extractBoolean("instru_event_enabled", false, false);
            genAppEventEnabled = prefs.extractBoolean("genappevent_event_enabled", false, false);
            warningEventEnabled = prefs.extractBoolean("warning_event_enabled", false, false);
            logEventUploadInterval = prefs.extractInt("log_event_upload_interval", false, false);
            exceptionEventUploadInterval = prefs.extractInt("exception_event_upload_interval", false, false);
            warningEventUploadInterval = prefs.extractInt("warning_event_upload_interval", false, false);
            instruUploadInterval = prefs.extractInt("instru_event_upload_interval", false, false);
            genAppEventUploadInterval = prefs.extractInt("genappevent_event_upload_interval", false, false);
            enrollmentDataUploadInterval = prefs.extractInt("enrollment_data_upload_interval", false, false);
            contextUploadInterval = prefs.extractInt("context_upload_interval", false, false);
            maxNonceCount = prefs.extractInt("maxnonce_count", false, false);
            contextEnrollDelay = prefs.extractInt("contextenroll_datachange_delay", false, false);
            enrollmentSyncInterval = prefs.extractInt("enrollment_sync_interval", false, false);
            // String reads pass false for all three flags, like the int and boolean reads around
            // them.
            immediateEnrollmentKeys = prefs.extractString("keys_for_immediate_enrollment", false, false, false);
            immediateEnrollmentUserInfoKeys = prefs.extractString("user_info_keys_for_immediate_enrollment", false, false, false);
            enrollmentImmediateUploadEnabled = prefs.extractBoolean("enrollment_data_immediate_upload_enabled", false, false);
            enrollmentImmediateUploadUserInfoEnabled = prefs.extractBoolean("enrollment_data_immediate_upload_enabled_For_User_Info", false, false);
            serverDownRetryCount = prefs.extractInt("server_down_retrycount", false, false);
            serverDownTtl = prefs.extractInt("server_down_ttl", false, false);
            ftParams = prefs.extractString("csp_ft_params2", false, false, false);

            // Device discovery items
            try {
                // Unlike the surrounding reads, the first four CDC TTL keys pass true as the
                // second argument. Each sits in its own try, so a failure sets only that field to
                // 30 and loading continues with the next key.
                cdcTtlDeepSecurity = prefs.extractInt("cdc_ttl_deep_security", true, false);
            } catch (Exception e) {
                cdcTtlDeepSecurity = 30;
            }

            try {
                cdcTtlDeviceList   = prefs.extractInt("cdc_ttl_device_list", true, false);
            } catch (Exception e1) {
                cdcTtlDeviceList   = 30;
            }

            try {
                cdcTtlUnprotectedDeviceList = prefs.extractInt("cdc_ttl_unprotected_device_list", true, false);
            } catch (Exception e) {
                cdcTtlUnprotectedDeviceList = 30;
            }

            try {
                // When this read fails the fallback is 30, whereas createDefaultConfig uses 86400
                // for the same setting.
                cdcTtlUpdateDevice = prefs.extractInt("cdc_ttl_update_device", true, false);
            } catch (Exception e1) {
                cdcTtlUpdateDevice = 30;
            }

            try {
                // This key passes false, like the ordinary reads, yet it still gets its own
                // fallback of 30.
                cdcTtlDiscoverDevice = prefs.extractInt("cdc_ttl_discover_device", false, false);
            } catch (Exception e) {
                cdcTtlDiscoverDevice = 30;
            }

            // From here on, a failing read again aborts the rest of the load through the outer
            // catch.
            deviceDiscoveryUploadInterval = prefs.extractInt("devicediscovery_upload_interval", false, false);
            cdcTtlFirstDeviceUpload = prefs.extractInt("cdc_ttl_firstdevice_upload", false, false);
            cdcMaxDevicesPerUpload = prefs.extractInt("cdc_maxdevices_per_upload", false, false);
            cdcDeviceHistoryAgeDays = prefs.extractInt("cdc_age_devicehistory_days", false, false);
            maxDevicesSeenInLastNdays = prefs.extractInt("dd_maxDevicesSeenInLastNdays", false, false);
            maxDeviceAgeFilterInDays = prefs.extractInt("dd_maxDeviceAgeFilterInDays", false, false);
            maxDevicesToUploadForCrowdedNetwork = prefs.extractInt("dd_maxDevicesToUploadForCrowdedNetwork", false, false);
            maxNetworkCount = prefs.extractInt("dd_maxNetworkCount", false, false);
            networkHeuristics = prefs.extractString("dd_networkheuristics", false, false, false);

            //Exponential retry parameters.
            exponentialRetryStats = prefs.extractString("er_exponentialRetryStats", false, false, false);
            exponentialRetryEnabled = prefs.extractBoolean("er_exponential_Retry", false, false);
            exponentialRetryReportingEnabled = prefs.extractBoolean("er_Reporting_Enabled", false, false);

            randomizationPendingInterval = prefs.extractInt("randomization_pending_interval", false, false);
            randomizationTimeRange = prefs.extractString("randomization_time_range", false, false, false);
            randomizationEnabled = prefs.extractBoolean("randomization_enabled", false, false);
            randomizationReportingEnabled = prefs.extractBoolean("randomization_reporting_enabled", false, false);

            //Others
            genericCacheTaskInterval = prefs.extractInt("genericcache_task_interval", false, false);
            // These three use extractLong to match their long fields; toJson writes them back with
            // String.valueOf(long).
            messageFlushInterval = prefs.extractLong("message_flush_interval", false, false);
            channelTaskInterval = prefs.extractLong("channel_task_interval", false, false);
            messageAckInterval = prefs.extractLong("message_ack_interval", false, false);

            customEvents = prefs.extractString("custom_events", false, false, false);

            //Route Events
            reSourceIdsBlacklist = prefs.extractString("re_sourceids_blacklist", false, false, false);
            reMeteringNodes = prefs.extractString("re_metering_nodes", false, false, false);
            reSizeRestrictionEnabled = prefs.extractBoolean("re_size_restriction_enabled", false, false);
            reReportRejectedEvent = prefs.extractBoolean("re_report_rejected_event", false, false);
            reMaxSizeEvent = prefs.extractInt("re_max_size_event", false, false);
            reMaxUploadSizeBatch = prefs.extractInt("re_max_upload_size_batch", false, false);
            reLogDataEnabled = prefs.extractBoolean("re_log_data_enabled", false, false);
            reLogByteCount = prefs.extractInt("re_log_byte_count", false, false);
        } catch (Exception e) {
            // Only the exception message is logged. The caller learns of the failure solely
            // through the false return, and the object may be partly updated.
            DebugLog.error("CspPolicyConfigSerializer", "Exception in load :" + e.getMessage());
            rv = false;
        }
        // True only when every read in the outer try completed, counting the CDC reads that fell
        // back to 30.
        return rv;
    }


    /**
    * Returns JSON reprensentation of the content.
    * @return JSON reprensentation of the content.
    */
    public JSONObject toJson() {
        // The result is null whenever any put throws JSONException, so callers receive either a
        // complete object or null, never a partial one.
        JSONObject jsonData = null;
        try {
            jsonData = createJsonObject();
            // Numbers and most flags are stored as text. For example, policyRefreshInterval 600
            // becomes "600" and eventDataCollection true becomes "true".
            jsonData.put("policy_expiry", String.valueOf(policyExpiry));
            jsonData.put("policyrefresh_task_interval", String.valueOf(policyRefreshInterval));
            jsonData.put("analytics_server_flag", String.valueOf(analyticsServerFlag));
            jsonData.put("reportevent_flume", String.valueOf(reportEventFlume));
            jsonData.put("event_data_collection", String.valueOf(eventDataCollection));
            jsonData.put("log_event_enabled", String.valueOf(logEventEnabled));
            jsonData.put("exception_event_enabled", String.valueOf(exceptionEventEnabled));
            jsonData.put("warning_event_enabled", String.valueOf(warningEventEnabled));
            jsonData.put("instru_event_enabled", String.valueOf(instruEventEnabled));
            jsonData.put("genappevent_event_enabled", String.valueOf(genAppEventEnabled));
            jsonData.put("log_event_upload_interval", String.valueOf(logEventUploadInterval));
            jsonData.put("exception_event_upload_interval", String.valueOf(exceptionEventUploadInterval));
            jsonData.put("warning_event_upload_interval", String.valueOf(warningEventUploadInterval));
            jsonData.put("instru_event_upload_interval", String.valueOf(instruUploadInterval));
            jsonData.put("genappevent_event_upload_interval", String.valueOf(genAppEventUploadInterval));
            jsonData.put("enrollment_data_upload_interval", String.valueOf(enrollmentDataUploadInterval));
            jsonData.put("context_upload_interval", String.valueOf(contextUploadInterval));
            jsonData.put("maxnonce_count", String.valueOf(maxNonceCount));
            jsonData.put("contextenroll_datachange_delay", String.valueOf(contextEnrollDelay));
            jsonData.put("enrollment_sync_interval", String.valueOf(enrollmentSyncInterval));
            // String fields are put unchanged. With org.json, putting a null value removes the key
            // rather than storing it, so unset strings such as these are absent from the output.
            jsonData.put("keys_for_immediate_enrollment", immediateEnrollmentKeys);
            jsonData.put("user_info_keys_for_immediate_enrollment", immediateEnrollmentUserInfoKeys);
            // These two flags are put as JSON booleans, unlike the other flags, which go through
            // String.valueOf.
            jsonData.put("enrollment_data_immediate_upload_enabled", enrollmentImmediateUploadEnabled);
            jsonData.put("enrollment_data_immediate_upload_enabled_For_User_Info", enrollmentImmediateUploadUserInfoEnabled);
            jsonData.put("server_down_retrycount", String.valueOf(serverDownRetryCount));
            jsonData.put("server_down_ttl", String.valueOf(serverDownTtl));
            jsonData.put("csp_ft_params2", ftParams);

            // The CDC and device discovery values are written under the same keys load reads, so a
            // load of this output restores them without using the 30 fallbacks.
            jsonData.put("cdc_ttl_deep_security", String.valueOf(cdcTtlDeepSecurity));
            jsonData.put("cdc_ttl_device_list", String.valueOf(cdcTtlDeviceList));
            jsonData.put("cdc_ttl_unprotected_device_list", String.valueOf(cdcTtlUnprotectedDeviceList));
            jsonData.put("cdc_ttl_update_device", String.valueOf(cdcTtlUpdateDevice));
            jsonData.put("cdc_ttl_discover_device", String.valueOf(cdcTtlDiscoverDevice));
            jsonData.put("devicediscovery_upload_interval", String.valueOf(deviceDiscoveryUploadInterval));
            jsonData.put("cdc_ttl_firstdevice_upload", String.valueOf(cdcTtlFirstDeviceUpload));
            jsonData.put("cdc_maxdevices_per_upload", String.valueOf(cdcMaxDevicesPerUpload));
            jsonData.put("cdc_age_devicehistory_days", String.valueOf(cdcDeviceHistoryAgeDays));

            jsonData.put("dd_maxDevicesSeenInLastNdays", String.valueOf(maxDevicesSeenInLastNdays));
            jsonData.put("dd_maxDeviceAgeFilterInDays", String.valueOf(maxDeviceAgeFilterInDays));
            jsonData.put("dd_maxDevicesToUploadForCrowdedNetwork", String.valueOf(maxDevicesToUploadForCrowdedNetwork));
            jsonData.put("dd_maxNetworkCount", String.valueOf(maxNetworkCount));
            // Like the other String fields, this key is dropped when the field is null.
            jsonData.put("dd_networkheuristics", networkHeuristics);

            //Exponential retry parameters
            jsonData.put("er_exponentialRetryStats", exponentialRetryStats);
            jsonData.put("er_exponential_Retry", String.valueOf(exponentialRetryEnabled));
            jsonData.put("er_Reporting_Enabled", String.valueOf(exponentialRetryReportingEnabled));

            jsonData.put("randomization_pending_interval", String.valueOf(randomizationPendingInterval));
            jsonData.put("randomization_time_range", randomizationTimeRange);
            jsonData.put("randomization_enabled", String.valueOf(randomizationEnabled));
            jsonData.put("randomization_reporting_enabled", String.valueOf(randomizationReportingEnabled));
            jsonData.put("genericcache_task_interval", String.valueOf(genericCacheTaskInterval));
            jsonData.put("message_flush_interval", String.valueOf(messageFlushInterval));
            jsonData.put("channel_task_interval", String.valueOf(channelTaskInterval));
            jsonData.put("message_ack_interval", String.valueOf(messageAckInterval));

            jsonData.put("custom_events", customEvents);

            jsonData.put("re_sourceids_blacklist", reSourceIdsBlacklist);
            jsonData.put("re_metering_nodes", reMeteringNodes);
            jsonData.put("re_size_restriction_enabled", String.valueOf(reSizeRestrictionEnabled));
            jsonData.put("re_report_rejected_event", String.valueOf(reReportRejectedEvent));
            // The batch and event limits appear in the opposite order from load. JSONObject keys
            // are unordered, so the order does not affect the result.
            jsonData.put("re_max_upload_size_batch", String.valueOf(reMaxUploadSizeBatch));
            jsonData.put("re_max_size_event", String.valueOf(reMaxSizeEvent));
            jsonData.put("re_log_data_enabled", String.valueOf(reLogDataEnabled));
            jsonData.put("re_log_byte_count", String.valueOf(reLogByteCount));
        } catch (JSONException e) {
            jsonData = null;
        }
        // Null signals failure. Callers that serialize the result must check for it.
        return jsonData;
    }

    /**
    * Returns Policy Expiry.
    * @return  Policy Expiry.
    */
    public int getPolicyExpiry() {
        // Read from policy_expiry; the default is 9000.
        return policyExpiry;
    }

    /**
    * Sets Policy Expiry.
    * @param val Policy Expiry value.
    */
    public void setPolicyExpiry(final int val) {
        // createDefaultConfig calls this with 9000. A later load overwrites it from policy_expiry.
        this.policyExpiry = val;
    }

    /**
    * Returns Policy Refresh Interval.
    * @return  Policy Refresh Interval.
    */
    public int getPolicyRefreshInterval() {
        // PolicyRefreshTask.getFrequency returns this value when it is above 0. For example, the
        // default 600 gives a 600-second period, while 0 or a negative value gives 1800.
        return policyRefreshInterval;
    }

   /**
    * Sets Policy Refresh Interval.
    * @param val Policy Refresh Interval
    */
    public void setPolicyRefreshInterval(final int val) {
        // createDefaultConfig passes 600.
        this.policyRefreshInterval = val;
    }

    /**
    * Sets Analytics Server Flag.
    * @param val  Analytics Server Flag.
    */
    public void setAnalyticsServerFlag(final int val) {
        // createDefaultConfig passes 1.
        this.analyticsServerFlag = val;
    }

    /**
    * Gets Report Event Flume.
    * @return Report Event Flume.
    */
    public int getReportEventFlume() {
        // Read from reportevent_flume as an int; the default is 3.
        return reportEventFlume;
    }

    /**
    * Sets Report Event Flume.
    * @param val  Report Event Flume.
    */
    public void setReportEventFlume(final int val) {
        // createDefaultConfig passes 3.
        this.reportEventFlume = val;
    }

    /**
    * Returns Event Data Collection enabled or Not.
    * @return  true iff if event collection enabled.
    */
    public boolean getEventDataCollection() {
        // The default is true.
        return eventDataCollection;
    }

    /**
    * Enables or Disables Event Data Collection .
    * @param val true to enable,false to disable.
    */
    public void setEventDataCollection(final boolean val) {
        // createDefaultConfig passes true.
        this.eventDataCollection = val;
    }

    /**
    * Returns true iff Log Event is enabled.
    * @return true iff Log Event is enabled.
    */
    public boolean getLogEventEnabled() {
        // The default is false; the key is log_event_enabled.
        return this.logEventEnabled;
    }

    /**
    * Sets Log Event Enabled .
    * @param val true to enable,false to disable.
    */
    public void setLogEventEnabled(final boolean val) {
        this.logEventEnabled = val;
    }

    /**
    * Returns true iff Exception Event is enabled.
    * @return true iff Exception Event is enabled.
    */
    public boolean getExceptionEventEnabled() {
        // The default is true; the key is exception_event_enabled.
        return this.exceptionEventEnabled;
    }

    /**
    * Sets Exception Event Enabled .
    * @param val true to enable,false to disable.
    */
    public void setExceptionEventEnabled(final boolean val) {
        this.exceptionEventEnabled = val;
    }

    /**
    * Returns true iff Instru Event is enabled.
    * @return true iff Instru Event is enabled.
    */
    public boolean getInstruEventEnabled() {
        // The default is false; the key is instru_event_enabled.
        return this.instruEventEnabled;
    }

    /**
    * Sets Instru Event Enabled.
    * @param val true to enable, false to disable.
    *
    */
    public void setInstruEventEnabled(final boolean val) {
        this.instruEventEnabled = val;
    }

    /**
    * Returns true iff GenAppEvent Event is enabled.
    * @return true iff GenAppEvent Event is enabled.
    */
    public boolean getGenAppEventEnabled() {
        // The default is true, under the key genappevent_event_enabled rather than a name ending
        // in genapp_event.
        return this.genAppEventEnabled;
    }

    /**
    * Sets GenAppEvent Event Enabled .
    * @param val true to enable,false to disable.
    */
    public void setGenAppEventEnabled(final boolean val) {
        this.genAppEventEnabled = val;
    }

    /**
    * Returns true iff Warning Event is enabled.
    * @return true iff Warning Event is enabled.
    */
    public boolean getWarningEventEnabled() {
        // The default is false; the key is warning_event_enabled.
        return this.warningEventEnabled;
    }

    /**
    * Sets warning Event Enabled .
    * @param val true to enable,false to disable.
    */
    public void setWarningEventEnabled(final boolean val) {
        this.warningEventEnabled = val;
    }

    /**
    * Returns Log Event Upload Interval.
    * @return  Log Event Upload Interval.
    */
    public int getLogEventUploadInterval() {
        // The default is 7200; the key is log_event_upload_interval.
        return logEventUploadInterval;
    }

    /**
    * Sets Log Event Upload Interval.
    * @param val Log Event Upload Interval.
    */
    public void setLogEventUploadInterval(final int val) {
        this.logEventUploadInterval = val;
    }

    /**
    * Returns Exception Event Upload Interval.
    * @return  Exception Event Upload Interval.
    */
    public int getExceptionEventUploadInterval() {
        // The default is 0; the key is exception_event_upload_interval.
        return this.exceptionEventUploadInterval;
    }

    /**
    * Sets Exception Event Upload Interval.
    * @param val Exception Event Upload Interval.
    */
    public void setExceptionEventUploadInterval(final int val) {
        this.exceptionEventUploadInterval = val;
    }

    /**
    * Returns  Warning Event Upload Interval.
    * @return  warning Event Upload Interval.
    */
    public int getWarningEventUploadInterval() {
        // The default is 1400; the key is warning_event_upload_interval.
        return this.warningEventUploadInterval;
    }

    /**
    * Sets warning Event Upload Interval.
    * @param val warning Event Upload Interval.
    */
    public void setWarningEventUploadInterval(final int val) {
        this.warningEventUploadInterval = val;
    }

    /**
     * Returns Instrumentation Event Upload Interval.
     * @return Instrumentation Event Upload Interval.
     */
    public int getInstruEventUploadInterval() {
        // This reads the instruUploadInterval field, which is stored under
        // instru_event_upload_interval. The default is 2 * 60 * 60 = 7200.
        return this.instruUploadInterval;
    }

    /**
     * Sets Instrumentation Event Upload Interval.
     * @param instruUploadInterval Instrumentation Event Upload Interval.
     */
    public void setInstruEventUploadInterval(final int instruUploadInterval) {
        // The parameter shadows the field, so the this. prefix is what assigns the field.
        this.instruUploadInterval = instruUploadInterval;
    }

    /**
     * Returns GenApp Event Upload Interval.
     * @return GenApp Event Upload Interval.
     */
    public int getGenAppEventUploadInterval() {
        // The default is 4 * 60 * 60 = 14400; the key is genappevent_event_upload_interval.
        return this.genAppEventUploadInterval;
    }

    /**
     * Sets GenApp Event Upload Interval.
     * @param genAppEventUploadInterval GenApp Event Upload Interval.
     */
    public void setGenAppEventUploadInterval(final int genAppEventUploadInterval) {
        // The parameter shadows the field, so the this. prefix is what assigns the field.
        this.genAppEventUploadInterval = genAppEventUploadInterval;
    }

    /**
     * Stored under enrollment_data_upload_interval; createDefaultConfig passes 300.
     */
    public void setEnrollmentDataUploadInterval(final int enrollmentDataUploadInterval) {
        this.enrollmentDataUploadInterval = enrollmentDataUploadInterval;
    }

    /**
     * Only load assigns this field, from context_upload_interval, so a config built by
     * createDefaultConfig returns 0.
     */
    public int getContextUploadInterval() { return contextUploadInterval; }

    /**
     * The default is 10; the key is maxnonce_count.
     */
    public int getMaxNonceCount() {
        return maxNonceCount;
    }

    public void setMaxNonceCount(final int maxNonceCount) {
        this.maxNonceCount = maxNonceCount;
    }

    /**
     * Stored under contextenroll_datachange_delay; the default is 300.
     */
    public void setContextEnrollDelay(final int contextEnrollDelay) {
        this.contextEnrollDelay = contextEnrollDelay;
    }

    /**
     * The default is 300; the key is enrollment_sync_interval.
     */
    public int getEnrollmentSyncInterval() {
        return enrollmentSyncInterval;
    }

    public void setEnrollmentSyncInterval(final int enrollmentSyncInterval) {
        this.enrollmentSyncInterval = enrollmentSyncInterval;
    }

    /**
     * The default is 300; the key is server_down_ttl.
     */
    public int getServerDownTtl() {
        return serverDownTtl;
    }

    /**
     * Stored under server_down_retrycount; the default is 2.
     */
    public void setServerDownRetryCount(final int serverDownRetryCount) {
        this.serverDownRetryCount = serverDownRetryCount;
    }

    public void setServerDownTtl(final int serverDownTtl) {
        this.serverDownTtl = serverDownTtl;
    }

    /**
     * Returns the raw comma-separated string with no splitting. The value is null if neither load
     * nor setFtParams has run.
     */
    public String getFtParams() {
        return ftParams;
    }

    public void setFtParams(final String ftParams) {
        this.ftParams = ftParams;
    }

    /**
     * The setters from here to setMaxNetworkCount each store one int exactly as given. load and
     * toJson map each field to the CDC or dd_ key of the same name.
     */
    public void setCdcTtlDeepSecurity(final int cdcTtlDeepSecurity) {
        this.cdcTtlDeepSecurity = cdcTtlDeepSecurity;
    }

    public void setCdcTtlDeviceList(final int cdcTtlDeviceList) {
        this.cdcTtlDeviceList = cdcTtlDeviceList;
    }

    public void setCdcTtlUnprotectedDeviceList(final int cdcTtlUnprotectedDeviceList) {
        this.cdcTtlUnprotectedDeviceList = cdcTtlUnprotectedDeviceList;
    }

    public void setCdcTtlUpdateDevice(final int cdcTtlUpdateDevice) {
        this.cdcTtlUpdateDevice = cdcTtlUpdateDevice;
    }

    /**
     * The default is 30. In load, this is the only CDC TTL read with false as the second argument.
     */
    public void setCdcTtlDiscoverDevice(final int cdcTtlDiscoverDevice) {
        this.cdcTtlDiscoverDevice = cdcTtlDiscoverDevice;
    }

    /**
     * Stored under devicediscovery_upload_interval; the default is 86400.
     */
    public void setDeviceDiscoveryUploadInterval(final int deviceDiscoveryUploadInterval) {
        this.deviceDiscoveryUploadInterval = deviceDiscoveryUploadInterval;
    }

    public void setCdcTtlFirstDeviceUpload(final int cdcTtlFirstDeviceUpload) {
        this.cdcTtlFirstDeviceUpload = cdcTtlFirstDeviceUpload;
    }

    public void setCdcMaxDevicesPerUpload(final int cdcMaxDevicesPerUpload) {
        this.cdcMaxDevicesPerUpload = cdcMaxDevicesPerUpload;
    }

    public void setCdcDeviceHistoryAgeDays(final int cdcDeviceHistoryAgeDays) {
        this.cdcDeviceHistoryAgeDays = cdcDeviceHistoryAgeDays;
    }

    /**
     * The package-private dd_ fields get setters here for code outside the package.
     */
    public void setMaxDevicesSeenInLastNdays(final int maxDevicesSeenInLastNdays) {
        this.maxDevicesSeenInLastNdays = maxDevicesSeenInLastNdays;
    }

    public void setMaxDeviceAgeFilterInDays(final int maxDeviceAgeFilterInDays) {
        this.maxDeviceAgeFilterInDays = maxDeviceAgeFilterInDays;
    }

    public void setMaxDevicesToUploadForCrowdedNetwork(final int maxDevicesToUploadForCrowdedNetwork) {
        this.maxDevicesToUploadForCrowdedNetwork = maxDevicesToUploadForCrowdedNetwork;
    }

    public void setMaxNetworkCount(final int maxNetworkCount) {
        this.maxNetworkCount = maxNetworkCount;
    }

    /**
     * Stored unchanged under dd_networkheuristics; the default is "30,5,1".
     */
    public void setNetworkHeuristics(final String networkHeuristics) {
        this.networkHeuristics = networkHeuristics;
    }

    /**
     * Returns the unparsed list, "300,600,1200,7200" by default.
     */
    public String getExponentialRetryStats() {
        return exponentialRetryStats;
    }

    public void setExponentialRetryStats(final String exponentialRetryStats) {
        this.exponentialRetryStats = exponentialRetryStats;
    }

    /**
     * The default is false; the key is er_exponential_Retry.
     */
    public boolean getExponentialRetryEnabled() {
        return this.exponentialRetryEnabled;
    }

    public void setExponentialRetryEnabled(final boolean exponentialRetryEnabled) {
        this.exponentialRetryEnabled = exponentialRetryEnabled;
    }

    public boolean getExponentialRetryReportingEnabled() {
        return this.exponentialRetryReportingEnabled;
    }

    public void setExponentialRetryReportingEnabled(final boolean exponentialRetryReportingEnabled) {
        this.exponentialRetryReportingEnabled = exponentialRetryReportingEnabled;
    }

    /**
     * The default is 1; the key is randomization_pending_interval.
     */
    public int getRandomizationPendingInterval() {
        return randomizationPendingInterval;
    }

    public void setRandomizationPendingInterval(final int randomizationPendingInterval) {
        this.randomizationPendingInterval = randomizationPendingInterval;
    }

    /**
     * Returns the raw range string, "0,1" by default, without parsing it.
     */
    public String getRandomizationTimeRange() {
        return randomizationTimeRange;
    }

    public void setRandomizationTimeRange(final String randomizationTimeRange) {
        this.randomizationTimeRange = randomizationTimeRange;
    }

    /**
     * The default is true, as is randomization reporting.
     */
    public boolean getRandomizationEnabled() {
        return this.randomizationEnabled;
    }

    public void setRandomizationEnabled(final boolean randomizationEnabled) {
        this.randomizationEnabled = randomizationEnabled;
    }

    public boolean getRandomizationReportingEnabled() {
        return this.randomizationReportingEnabled;
    }

    public void setRandomizationReportingEnabled(final boolean randomizationReportingEnabled) {
        this.randomizationReportingEnabled = randomizationReportingEnabled;
    }

    /**
     * createDefaultConfig passes TimeUnit.SECONDS.convert(30, MINUTES) = 1800, cast to int.
     */
    public void setGenericCacheTaskInterval(final int genericCacheTaskInterval) {
        this.genericCacheTaskInterval = genericCacheTaskInterval;
    }

    /**
     * The flush and acknowledgement intervals both default to 86400, and the channel task interval
     * to 900.
     */
    public void setMessageFlushInterval(final long messageFlushInterval) {
        this.messageFlushInterval = messageFlushInterval;
    }

    public void setChannelTaskInterval(final long channelTaskInterval) {
        this.channelTaskInterval = channelTaskInterval;
    }

    public void setMessageAckInterval(final long messageAckInterval) {
        this.messageAckInterval = messageAckInterval;
    }

    /**
     * Null unless load found custom_events.
     */
    public String getCustomEvents() {
        return customEvents;
    }

    /**
     * Null unless load found re_sourceids_blacklist; the string is returned unparsed.
     */
    public String getReSourceIdsBlacklist() {
        return reSourceIdsBlacklist;
    }

    /**
     * Null unless load found re_metering_nodes.
     */
    public String getReMeteringNodes() {
        return reMeteringNodes;
    }

    /**
     * The default is true; the key is re_size_restriction_enabled.
     */
    public boolean getReSizeRestrictionEnabled() {
        return reSizeRestrictionEnabled;
    }

    public void setReSizeRestrictionEnabled(final boolean reSizeRestrictionEnabled) {
        this.reSizeRestrictionEnabled = reSizeRestrictionEnabled;
    }

    public boolean getReReportRejectedEvent() {
        return reReportRejectedEvent;
    }

    public void setReReportRejectedEvent(final boolean reReportRejectedEvent) {
        this.reReportRejectedEvent = reReportRejectedEvent;
    }

    /**
     * The default is 1048576 (1024 × 1024), the same as the batch limit.
     */
    public int getReMaxSizeEvent() {
        return reMaxSizeEvent;
    }

    public void setReMaxSizeEvent(final int reMaxSizeEvent) {
        this.reMaxSizeEvent = reMaxSizeEvent;
    }

    /**
     * The default is 1048576; the key is re_max_upload_size_batch.
     */
    public int getReMaxUploadSizeBatch() {
        return reMaxUploadSizeBatch;
    }

    public void setReMaxUploadSizeBatch(final int reMaxUploadSizeBatch) {
        this.reMaxUploadSizeBatch = reMaxUploadSizeBatch;
    }

    /**
     * toJson gets its object here, so an override can substitute a different JSONObject.
     */
    public JSONObject createJsonObject() {
        return new JSONObject();
    }

    /**
     * load gets a new extractor from here on every call, so no parser state carries over between
     * loads.
     */
    public JsonExtractor createPolicyPrefs() {
        return new JsonExtractor();
    }

        /**
     * Get logging incoming / outgoing route events setting
     */
    public boolean getReLogDataEnabled()
    {
        // The default is false; the key is re_log_data_enabled.
        return reLogDataEnabled;
    }

    /**
     * Set logging incoming / outgoing route events setting
     */
    public void setReLogDataEnabled(final boolean reLogDataEnabled)
    {
        this.reLogDataEnabled = reLogDataEnabled;
    }

    /**
     *  Get logging incoming / outgoing byte count
     */
    public int getReLogByteCount()
    {
        // The default is 1000; the key is re_log_byte_count.
        return reLogByteCount;
    }

    /**
     *  Set logging incoming / outgoing byte count
     */
    public void setReLogByteCount(final int reLogByteCount)
    {
        this.reLogByteCount = reLogByteCount;
    }

}
