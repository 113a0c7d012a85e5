/*
 * Holds the fields that identify a policy (device type, app id, OS, location, affiliate id,
 * version and id) plus a string map of extra fields, and converts them to and from JSON. load
 * reads a JSON string through a JsonExtractor from createPolicyPrefs. toJson writes the same keys
 * back out as a string. Of these fields, only deviceType, appId, deviceOs and location have
 * accessors.
 */
package com.zenrivio.csp.internal.base.policy;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.json.JsonExtractor;

// CSP Policy document
public class PolicyRecord {
    private static final String TAG = PolicyRecord.class.getSimpleName();
    private String deviceType;
    private String appId;      // app id or product id
    private String deviceOs;   // operating system
    private String location;
    private String affiliateId;// affiliate ID
    private String policyVersion; // policy version
    private String policyId;  // policy id
    /**
     * Null until load runs; toJson writes additional_info only when this is non-null.
     */
    private HashMap<String, String> additionalInfo; // Additional fields

    /**
     * @return Device Type
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * @return application id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @return device os
     */
    public String getDeviceOs() {
        return deviceOs;
    }

    /**
     * @return device geographical location
     */
    public String getLocation() {
        return location;
    }

    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public void setDeviceOs(final String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public boolean load(final String jsonString) {

        // parse JSON and restore policy record
        boolean rv = false;
        JsonExtractor prefs = createPolicyPrefs();
        try {
            // A null or empty string returns false before any parsing and leaves every field
            // unchanged.
            if (jsonString != null && !jsonString.isEmpty()) {

                prefs.load(jsonString, false);
                // If a read throws partway, fields assigned before it keep their new values, later
                // fields keep their old ones, and load returns false.
                deviceType = prefs.removeString("device_type");
                appId = prefs.removeString("app_id");
                deviceOs = prefs.removeString("device_os");
                location = prefs.removeString("location");
                affiliateId = prefs.removeString("affid");
                policyVersion = prefs.removeString("policy_version");
                policyId = prefs.removeString("policy_id");
                additionalInfo = prefs.extractHashMap("additional_info", false);
                // Set only after every read, including the map, has completed.
                rv = true;
            }
        } catch (Exception e) {
            DebugLog.error(TAG,"Exception in load :" + e.getMessage());
        }
        return rv;
    }

    public String toJson() {
        String jsonData = null;
        try {
            JSONObject obj = new JSONObject();
            // With org.json, putting a null value drops the key, so fields that were never loaded
            // are simply absent from the output.
            obj.put("device_type", deviceType);
            obj.put("app_id", appId);
            obj.put("device_os", deviceOs);
            obj.put("location", location);
            obj.put("affid", affiliateId);
            obj.put("policy_version", policyVersion);
            obj.put("policy_id", policyId);
            JSONObject additionalInfoJson;
            if (additionalInfo != null) {
                additionalInfoJson = new JSONObject();
                // Copies each map entry into a nested object, since the map itself is not put
                // directly.
                for (String key : additionalInfo.keySet()) {
                    additionalInfoJson.put(key, additionalInfo.get(key));
                }
                obj.put("additional_info",additionalInfoJson);
            }
            jsonData = obj.toString();
        } catch (JSONException e) {
            // Returns null rather than a partial string; callers must check for it.
            jsonData = null;
        }
        return jsonData;
    }

    /**
     * Each load gets a new extractor from here, and a subclass can override this to supply
     * another.
     */
    public JsonExtractor createPolicyPrefs() {
        return new JsonExtractor();
    }

    }
