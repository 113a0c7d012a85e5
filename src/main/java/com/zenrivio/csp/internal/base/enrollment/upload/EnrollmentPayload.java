/*
 * Pairs a key-info payload with an app-status payload and serializes them as nested JSON objects
 * under the keys PP and sdk.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import org.json.JSONObject;

/**
 * Enrollment Payload Holds Key Info pay load and sdk payload.
 */
class EnrollmentPayload {
    private KeyInfoPayload pp;
    private AppStatusPayload sdk;

    public KeyInfoPayload getPp() {
        // An unset part is replaced by a fresh empty payload, so both keys are still emitted.
        // Changes made to that default object are not stored.
        return pp != null ? pp : new KeyInfoPayload();
    }

    public void setPp(KeyInfoPayload pp) {
        this.pp = pp;
    }

    public AppStatusPayload getSdk() {
        return sdk != null ? sdk : new AppStatusPayload();
    }

    public void setSdk(AppStatusPayload sdk) {
        this.sdk = sdk;
    }

    public JSONObject toJson() {
        JSONObject retVal = new JSONObject();
        try {
            retVal.put("PP", getPp().toJson());
            retVal.put("sdk", getSdk().toJson());
        } catch (Exception e) {

        }
        return retVal;
    }
}
