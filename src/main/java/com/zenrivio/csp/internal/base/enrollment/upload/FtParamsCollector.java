/*
 * Builds a map of device attributes for enrollment data, limited to the attribute names that the
 * merged policy lists. collectFtParams gets a policy client from createPolicyStore and reads the
 * comma-separated ftParams setting. It then normalises each name into a lookup map, checks each
 * supported name in turn and fills its value from a CspClock helper. A null result means the list
 * could not be read or was empty; an empty map means none of the listed names is supported.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import android.content.Context;

import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyEntry;
import com.zenrivio.csp.internal.constants.PolicyLookup;

import java.util.HashMap;

public class FtParamsCollector {

    private static final String TAG = FtParamsCollector.class.getSimpleName();

    /**
     * Returns null on an empty setting or any exception while reading it; otherwise one entry per
     * supported name found in the policy.
     */
    public HashMap<String, String> collectFtParams(Context context, String appId) {
        HashMap<String, String> ftParams = new HashMap<>();
        HashMap<String, String> policyParams = new HashMap<>();
        // createPolicyStore is public and not final, so a subclass can supply a different client
        // here.
        PolicyClient policyClient = createPolicyStore(context);

        // This call sits outside the try, so an exception from it reaches the caller; a null
        // policy instead fails inside the try and returns null.
        PolicyEntry policy = policyClient.getMergedPolicy(
                appId, PolicyLookup.cacheServerThenDefault);

        try {
            String policyParamsList = policy.getPolicy().getSettings()
                    .getFtParams();
            if (policyParamsList == null || policyParamsList.isEmpty()) {
                DebugLog.error(TAG, "FT Policy cannot be empty");
                return null;
            }

            String[] allParams = (policyParamsList.split(","));

            for (String param : allParams) {

                // Names are trimmed and lower-cased before the lookups below, so " OS_MAJOR_VER "
                // matches os_major_ver; duplicates collapse into one key, and only the keys are
                // used.
                policyParams.put(param.trim().toLowerCase(), "");
            }
        } catch (Exception e) {
            DebugLog.error(TAG, "Exception while getting policy to collect ftParams :"
                    + e.getMessage());
            return null;
        }

        // Each supported name is checked on its own; listed names with no branch here are ignored,
        // and since the result is a HashMap the order of checks has no effect.
        if (policyParams.containsKey("resolution")) {
            ftParams.put("resolution",
                    CspClock.getScreenResolution(context));
        }

        if (policyParams.containsKey("chassis_type")) {
            ftParams.put("chassis_type",
                    CspClock.getPlaceholderOne());
        }

        if (policyParams.containsKey("screen_size")) {
            ftParams.put("screen_size",
                    CspClock.getScreenSize(context));
        }

        if (policyParams.containsKey("proc_nums")) {
            ftParams.put("proc_nums",
                    CspClock.getCpuCount());
        }

        if (policyParams.containsKey("proc_type")) {
            ftParams.put("proc_type",
                    CspClock.getCpuInfo());
        }

        if (policyParams.containsKey("proc_level")) {
            ftParams.put("proc_level",
                    CspClock.getPlaceholderTwo());
        }

        if (policyParams
                .containsKey("bios_serial_num")) {
            ftParams.put("bios_serial_num",
                    CspClock.getPlaceholderThree());
        }

        if (policyParams.containsKey("bios_ver")) {
            ftParams.put("bios_ver",
                    CspClock.getPlaceholderFour());
        }

        if (policyParams.containsKey("machine_name")) {
            ftParams.put("machine_name",
                    CspClock.getHostname());
        }

        if (policyParams.containsKey("locale")) {
            ftParams.put("locale",
                    CspClock.getLanguage());
        }

        if (policyParams.containsKey("dev_type")) {
            ftParams.put("dev_type",
                    CspClock.getDeviceType(context));
        }

        if (policyParams.containsKey("os")) {
            ftParams.put("os",
                    CspClock.getOsName());
        }

        if (policyParams.containsKey("os_major_ver")) {
            ftParams.put("os_major_ver",
                    CspClock.getOsMajorVersion());
        }

        if (policyParams.containsKey("os_minor_ver")) {
            ftParams.put("os_minor_ver",
                    CspClock.getOsMinorVersion());
        }

        if (policyParams.containsKey("os_build_num")) {
            ftParams.put("os_build_num",
                    CspClock.getOsPatchVersion());
        }

        if (policyParams
                .containsKey("avl_physical_mem")) {
            ftParams.put("avl_physical_mem",
                    CspClock.getAvailableStorage());
        }

        if (policyParams.containsKey("physical_mem")) {
            ftParams.put("physical_mem",
                    CspClock.getTotalStorage());
        }

        if (policyParams.containsKey("battery_status")) {
            ftParams.put("battery_status",
                    CspClock.getBatteryStatus(context));
        }

        if (policyParams.containsKey("battery_level")) {
            // The battery level is turned into a string with String.valueOf so it fits the
            // String-valued map.
            ftParams.put("battery_level",
                    String.valueOf(CspClock.getBatteryLevel(context)));
        }

        if (policyParams.containsKey("location")) {
            // Helper results are stored as returned; a HashMap accepts null values, so a helper
            // returning null would leave a null entry.
            ftParams.put("location",
                    CspClock.getLocationSummary(context));
        }

        if (policyParams.containsKey("country_code")) {
            ftParams.put("country_code",
                    CspClock.getCountryCode());
        }

        if (policyParams.containsKey("browser_detail")) {
            ftParams.put("browser_detail",
                    CspClock.getBrowserApps(context));
        }

        if (policyParams.containsKey("package_id")) {
            ftParams.put("package_id",
                    CspClock.getPackageName(context));
        }

        if (policyParams.containsKey("hw_id")) {
            ftParams.put("hw_id",
                    CspClock.getUniqueId(context));
        }

        if (policyParams.containsKey("sw_id")) {
            ftParams.put("sw_id",
                    CspClock.getCompositeId(context));
        }

        if (policyParams.containsKey("ip_address")) {
            ftParams.put("ip_address",
                    CspClock.getIpAddresses());
        }

        if (policyParams.containsKey("mac_address_v2")) {
            ftParams.put("mac_address_v2",
                    CspClock.getFormattedMacAddress(context));
        }

        if (policyParams.containsKey("oem_manufacturer")) {
            ftParams.put("oem_manufacturer",
                    CspClock.getManufacturer());
        }

        if (policyParams.containsKey("oem_model")) {
            ftParams.put("oem_model",
                    CspClock.getProductModel());
        }

        if (policyParams.containsKey("is_cdma")) {
            // The boolean is stored as the text true or false.
            ftParams.put("is_cdma", String.valueOf
                    (CspClock.isCdmaPhone(context)));
        }
        if (policyParams.containsKey("utcdiff_seconds")) {
            ftParams.put("utcdiff_seconds", CspClock.getTimeZoneOffset());
        }

        if (policyParams.containsKey("timezone")) {
            ftParams.put("timezone", CspClock.getTimeZoneName());
        }

        // Holds only names that were both listed in the policy and handled above.
        return ftParams;

    }

    /**
     * Creates the policy client used to look up the FT policy.
     *
     * @return the policy client
     */
    public PolicyClient createPolicyStore(Context context) {
        // A new client is made on each call, so each collectFtParams run looks the policy up
        // again.
        return new PolicyClient(context, true);
    }
}
