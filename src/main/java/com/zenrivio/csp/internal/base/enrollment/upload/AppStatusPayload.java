/*
 * Holds one app status string and serializes it as a JSON object under the key app_status.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import org.json.JSONObject;

/**
 * Apps status payload
 */
class AppStatusPayload {
    private String appStatus;

    public String getAppStatus() {
        return appStatus != null ? appStatus : "";
    }

    public void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    public JSONObject toJson() {
        JSONObject retVal = new JSONObject();
        try {
            // The getter turns null into an empty string, so the key is always written. Any
            // exception is swallowed and the object is returned as built so far.
            retVal.put("app_status", getAppStatus());
        } catch (Exception e) {

        }
        return retVal;
    }

}
