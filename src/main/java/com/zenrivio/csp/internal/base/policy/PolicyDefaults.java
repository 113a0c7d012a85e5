/*
 * Builds the built-in fallback policy and answers simple checks about app ids against it.
 * getDefaultPolicy wraps a freshly built createDefaultConfig result in a document whose id is
 * later recognised by isDefaultProdPolicy. isKnownAppId tests ids against a small map that it
 * fills on first use. canFallbackToMdc rejects only the ids in its local array. The map is the
 * only state kept between calls.
 */
package com.zenrivio.csp.internal.base.policy;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import com.zenrivio.debug.DebugLog;

/**
 * POJO that provides default implementations of
 * policy related functionality
 * 
 */
public class PolicyDefaults {

    private static final String TAG = PolicyDefaults.class.getSimpleName();
    /**
     * Filled by isKnownAppId on first use with lowercased ids as both key and value, so only the
     * keys matter for lookups.
     */
    private HashMap<String, String> allowedAppIds;

    /**
     * Constructs Policy Defaults.
     */
    public PolicyDefaults() {
    }

    /**
     * Retrieve the prod policy from Factory.
     *
     * @return the PolicyDocument instance with default values
     */
    public PolicyDocument getDefaultPolicy(final String defaultAppId) {
        PolicyDocument defaultPolicy = new PolicyDocument();
        // isDefaultProdPolicy compares against this exact id, so the two literals must stay
        // identical.
        defaultPolicy.setPolicyId("DEFAULT_PROD");
        defaultPolicy.setPolicyVersion("1.0");
        // createDefaultConfig returns a new PolicyConfig on every call, so each default policy
        // gets its own settings object.
        defaultPolicy.setSettings(createDefaultConfig());
        return defaultPolicy;
    }

    /**
     * To check if app Id eligible for csp
     * @param appId
     * @return true if the appid is among eligible list
     */
    public boolean isKnownAppId(final String appId) {
        // The map is refilled only while it is null or empty; after the three puts it stays
        // populated for the life of this instance.
        if (allowedAppIds == null || allowedAppIds.size() == 0) {
            allowedAppIds = new HashMap<String, String>();
            allowedAppIds.put("00000000-0000-0000-0000-000000000001".toLowerCase(),
                              "00000000-0000-0000-0000-000000000001".toLowerCase());
            allowedAppIds.put("MDC".toLowerCase(),
                              "MDC".toLowerCase());
            allowedAppIds.put("00000000-0000-0000-0000-000000000002".toLowerCase(),
                                      "00000000-0000-0000-0000-000000000002".toLowerCase());
        }
        // Both the stored keys and the argument are lowercased, so matching ignores case: "MDC",
        // "Mdc" and "mdc" all return true. A null appId throws NullPointerException here.
        return allowedAppIds.containsKey(appId.toLowerCase());
    }

    /**
     * Gets default prod configuration object
     *
     *
     * @return the default policy config
     */
    public PolicyConfig createDefaultConfig() {
        PolicyConfig defaultConfig = new PolicyConfig();
        defaultConfig.setPolicyExpiry(9000);
        defaultConfig.setPolicyRefreshInterval(600);
        defaultConfig.setAnalyticsServerFlag(1);
        defaultConfig.setReportEventFlume(3);
        defaultConfig.setEventDataCollection(true);
        defaultConfig.setLogEventEnabled(false);
        defaultConfig.setExceptionEventEnabled(true);
        defaultConfig.setInstruEventEnabled(false);
        defaultConfig.setGenAppEventEnabled(true);
        defaultConfig.setWarningEventEnabled(false);
        defaultConfig.setLogEventUploadInterval(7200);
        defaultConfig.setExceptionEventUploadInterval(0);
        // 2 * 60 * 60 evaluates to 7200, the same value as the log event upload interval.
        defaultConfig.setInstruEventUploadInterval(2 * 60 * 60);
        defaultConfig.setWarningEventUploadInterval(1400);
        // 4 * 60 * 60 evaluates to 14400.
        defaultConfig.setGenAppEventUploadInterval(4 * 60 * 60);
        defaultConfig.setEnrollmentDataUploadInterval(300);
        defaultConfig.setMaxNonceCount(10);
        defaultConfig.setContextEnrollDelay(300);
        defaultConfig.setEnrollmentSyncInterval(300);
        defaultConfig.setServerDownRetryCount(2);
        defaultConfig.setServerDownTtl(300);
        defaultConfig.setFtParams("resolution,chassis_type,screen_size,proc_nums,proc_type,proc_level,bios_serial_num,bios_ver,machine_name,locale,"
                + "dev_type,os,os_major_ver,os_minor_ver,os_build_num,"
                + "avl_physical_mem,physical_mem,battery_status,battery_level,"
                + "browser_detail,package_id,hw_id,sw_id,ip_address,mac_address_v2,pc_system_type,oem_manufacturer,oem_model,is_cdma,utcdiff_seconds,timezone");

        defaultConfig.setCdcTtlDeepSecurity(30);
        defaultConfig.setCdcTtlDeviceList(30);
        defaultConfig.setCdcTtlUnprotectedDeviceList(30);
        defaultConfig.setCdcTtlUpdateDevice(86400);
        defaultConfig.setCdcTtlDiscoverDevice(30);
        defaultConfig.setDeviceDiscoveryUploadInterval(86400);
        defaultConfig.setCdcTtlFirstDeviceUpload(900);
        defaultConfig.setCdcMaxDevicesPerUpload(50);
        defaultConfig.setCdcDeviceHistoryAgeDays(5);

        defaultConfig.setMaxDevicesSeenInLastNdays(100);
        defaultConfig.setMaxDeviceAgeFilterInDays(30);
        defaultConfig.setMaxDevicesToUploadForCrowdedNetwork(5);
        defaultConfig.setMaxNetworkCount(5);
        defaultConfig.setNetworkHeuristics("30,5,1");
        // TimeUnit.SECONDS.convert turns 30 minutes into 1800 seconds; the cast to int is needed
        // because convert returns long.
        defaultConfig.setGenericCacheTaskInterval((int)TimeUnit.SECONDS.convert(30, TimeUnit.MINUTES));
        //Default Exponential retry parameters
        defaultConfig.setExponentialRetryStats("300,600,1200,7200");
        //set false as default exponential retry disabled
        defaultConfig.setExponentialRetryEnabled(false);
        defaultConfig.setExponentialRetryReportingEnabled(true);

        defaultConfig.setRandomizationPendingInterval(1);
        defaultConfig.setRandomizationTimeRange("0,1");
        defaultConfig.setRandomizationEnabled(true);
        defaultConfig.setRandomizationReportingEnabled(true);
        defaultConfig.setMessageAckInterval(86400);
        defaultConfig.setMessageFlushInterval(86400);
        // 15 minutes converts to 900 seconds, passed as a long with no cast.
        defaultConfig.setChannelTaskInterval(TimeUnit.SECONDS.convert(15, TimeUnit.MINUTES));

        defaultConfig.setReSizeRestrictionEnabled(true);
        defaultConfig.setReReportRejectedEvent(true);
        // 1048576 is 1024 × 1024; the maximum single-event size on the next line uses the same
        // limit.
        defaultConfig.setReMaxUploadSizeBatch(1048576);
        defaultConfig.setReMaxSizeEvent(1048576);
        defaultConfig.setReLogDataEnabled(false);
        defaultConfig.setReLogByteCount(1000);
        return defaultConfig;
    }

    /**
     * To check if app Id can fallback to mdc policy
     *
     * @return true if  appid can be sent to mdc
     */
    public boolean canFallbackToMdc(final String appId) {

        // Listing an id here is the only way to stop it from falling back; every other id, known
        // or not, returns true.
        String[] sKeys = {"00000000-0000-0000-0000-000000000003"};

        for(int i = 0; i < sKeys.length; i++) {
            // The comparison uses String.equals, so it is case-sensitive, unlike the lowercase
            // lookup in isKnownAppId. A null appId throws NullPointerException.
            if (appId.equals(sKeys[i])) {
                DebugLog.debug(TAG,"Don't fallback to mdc for appid: " + appId);
                return false;
            }
        }

        return true;
    }

    // Check if policy is default prod policy
    public boolean isDefaultProdPolicy(PolicyDocument policy) {
        // Calling equals on the constant makes a null policy id return false; a null policy
        // argument still throws NullPointerException.
        return ("DEFAULT_PROD".equals(policy.getPolicyId()));
    }
}
