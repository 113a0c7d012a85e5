package com.zenrivio.csp.internal.base.discovery;

import com.zenrivio.debug.DebugLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Service discovery request details for a single application. Part of {@link ServerRequest}
 *
 */
public class AppRequest {
    private String applicationId;
    private String ppVersion;
    private HashMap<String, String> routingParams;

    /**
     * Constructor
     */
    public AppRequest() {
    }

    /**
     * Get the application id for this request.
     *
     * @return CSP application id.
     */
    public String getApplicationId() {
        return (applicationId == null) ? "" : applicationId;
    }

    /**
     * Set the application id for this request.
     *
     * @param applicationId CSP application id.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Get the PP version for this request.
     *
     * @return PP version string.
     */
    public String getPpVersion() {
        return (ppVersion == null) ? "" : ppVersion;
    }

    /**
     * Set the PP version for this request.
     *
     * @param ppVersion PP version string.
     */
    public void setPpVersion(String ppVersion) {
        this.ppVersion = ppVersion;
    }

    /**
     * Get routing params for this app request.
     *
     * @return Routing params map.
     */
    public HashMap<String, String> getRoutingParams() {
        return (routingParams == null) ? new HashMap<String, String>() : routingParams;
    }

    /**
     * Set routing params for this app request.
     *
     * @param routingParams Routing params map.
     */
    public void setRoutingParams(HashMap<String, String> routingParams) {
        this.routingParams = routingParams;
    }

    /**
     * Method to get Json representation of an object
     * @return Request in Json format
     */
    public JSONObject toJson()
    {
        JSONObject jsonObject = createJsonObject();
        try {
            jsonObject.put("application_id", getApplicationId());
            jsonObject.put("pp_version", getPpVersion());
            if (getRoutingParams().size() > 0) {
                JSONObject rpObject = createJsonObject();
                HashMap<String, String> rps = getRoutingParams();
                for (String key : rps.keySet()) {
                    rpObject.put(key, rps.get(key));
                }
                jsonObject.put("routing_params", rpObject);
            }
        } catch (Exception e) {
            DebugLog.debug("CspAppRequest", "Exception in getCSPServerInfo :" + e.getMessage());
        }
        return jsonObject;
    }


    public JSONObject createJsonObject(){
        return new JSONObject();
    }


}
