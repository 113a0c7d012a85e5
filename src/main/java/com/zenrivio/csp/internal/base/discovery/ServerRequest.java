package com.zenrivio.csp.internal.base.discovery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service discovery request details.
 *
 */
public class ServerRequest {
    private String locale;
    private String clientId;
    private String nonce;
    private String op;
    private String sdkVersion;
    private String env;
    private ArrayList<AppRequest> appList = new ArrayList<>();

    /**
     * Constructor
     */
    public ServerRequest() { }

    /**
     * Get locale sent with the discovery request.
     *
     * @return Locale string.
     */
    public String getLocale() {
        return (locale == null) ? "" : locale;
    }

    /**
     * Set locale sent with the discovery request.
     *
     * @param locale Locale string.
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Get client id used for discovery.
     *
     * @return Client id.
     */
    public String getClientId() {
        return (clientId == null) ? "" : clientId;
    }

    /**
     * Set client id used for discovery.
     *
     * @param clientId Client id.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Get nonce sent with the discovery request.
     *
     * @return Nonce string.
     */
    public String getNonce() {
        return (nonce == null) ? "" : nonce;
    }

    /**
     * Set nonce for the discovery request.
     *
     * @param nonce Nonce string.
     */
    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    /**
     * Get operation for the discovery request.
     *
     * @return Operation string.
     */
    public String getOp() {
        return (op == null) ? "" : op;
    }

    /**
     * Set operation for the discovery request.
     *
     * @param op Operation string.
     */
    public void setOp(String op) {
        this.op = op;
    }

    /**
     * Get SDK version for the discovery request.
     *
     * @return SDK version string.
     */
    public String getSdkVersion() {
        return (sdkVersion == null) ? "" : sdkVersion;
    }

    /**
     * Set SDK version for the discovery request.
     *
     * @param sdkVersion SDK version string.
     */
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Get list of application requests for discovery.
     *
     * @return List of app requests.
     */
    public ArrayList<AppRequest> getAppList() {
        return (appList == null) ? new ArrayList<AppRequest>() : appList;
    }

    /**
     * Set list of application requests for discovery.
     *
     * @param appList List of app requests.
     */
    public void setAppList(ArrayList<AppRequest> appList) {
        this.appList = appList;
    }

    /**
     * Set environment string for discovery.
     *
     * @param env Environment string.
     */
    public void setEnv(String env) {
        this.env = env;
    }
    /**
     * Method to get Json representation of an object
     * @return Request in Json format
     */
    public String toJsonString()
    {
        String stringVal = "";
        try {
            JSONObject jsonObject= createJsonObject();
            jsonObject.put("locale", getLocale());
            jsonObject.put("client_id", getClientId());
            jsonObject.put("nonce", getNonce());
            jsonObject.put("op", getOp());
            jsonObject.put("sdk_version", getSdkVersion());
            jsonObject.put("env",env);

            if (getAppList().size() > 0){
                JSONArray jsonArray = new JSONArray();
                for (AppRequest appRequest : getAppList()) {
                    jsonArray.put(appRequest.toJson());
                }
                jsonObject.put("app_list",jsonArray);
            }

            stringVal = jsonObject.toString();
        } catch (JSONException e) {

        }
        return  stringVal;
    }

    public JSONObject createJsonObject()
    {
        return new JSONObject();
    }


}
