/*
 * Holds client enrollment fields and flattens them into one JSON object. Each getter substitutes
 * an empty string or an empty map for null, so toJson always writes the four fixed keys.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Contains the client enrolment information details like client id, application
 * id, sdk version, additional info and additional parameters
 */
class EnrollmentInfo {
    private String clientId;
    private String applicationId;
    private HashMap<String, String> additionalParams;
    private String additionalInfo;
    private String sdkVersion;
    public String getClientId() {
        return clientId != null ? clientId:"";
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getApplicationId() {
        return applicationId!=null? applicationId:"";
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public HashMap<String, String> getAdditionalParams() {
        // When unset, a new empty map is returned on every call. Entries added to it are not kept.
        return additionalParams!=null?additionalParams:new HashMap<String, String>();
    }

    public void setAdditionalParams(HashMap<String, String> additionalParams) {
        this.additionalParams = additionalParams;
    }

    public String getAdditionalInfo() {
        return additionalInfo!=null?additionalInfo:"";
    }

    public String getSdkVersion() {
        return sdkVersion!=null?sdkVersion:"";
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public Object toJson() {
        JSONObject retVal = new JSONObject();
        try {
            // Exceptions from put are swallowed, and whatever was filled in before the failure is
            // returned.
            retVal.put("client_id", getClientId());
            retVal.put("application_id", getApplicationId());
            retVal.put("sdk_version", getSdkVersion());
            retVal.put("additional_info", getAdditionalInfo());

            // Additional params go at the top level beside the fixed keys. A param named
            // client_id, for example, would replace the fixed value because put overwrites.
            HashMap<String, String> map = getAdditionalParams();
            for (String key : map.keySet()) {
                retVal.put(key, map.get(key));
            }
        } catch (Exception e) {

        }

        return retVal;
    }
}
