package com.zenrivio.csp.internal.base.discovery;

import java.util.HashMap;

/**
 * Service discovery response for a single application.
 *
 */
public class ServerInfo {
    private static final String TAG = ServerInfo.class.getSimpleName();
    private String applicationId;
    private String ppVersion;
    private String serverUrl;
    private HashMap<String, String> routingParams;
    private boolean loaded = false;

    /**
     * Constructor
     */
    public ServerInfo() {
    }

    /**
     * Get the application id for this discovery entry.
     *
     * @return CSP application id.
     */
    public String getApplicationId() {
        return (applicationId == null) ? "" : applicationId;
    }

    /**
     * Set the application id for this discovery entry.
     *
     * @param applicationId CSP application id.
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Get the PP version from discovery.
     *
     * @return PP version string.
     */
    public String getPpVersion() {
        return (ppVersion == null) ? "" : ppVersion;
    }

    /**
     * Set the PP version for this entry.
     *
     * @param ppVersion PP version string.
     */
    public void setPpVersion(String ppVersion) {
        this.ppVersion = ppVersion;
    }

    /**
     * Get the server URL for this application.
     *
     * @return Server URL.
     */
    public String getServerUrl() {
        return (serverUrl == null) ? "" : serverUrl;
    }

    /**
     * Get routing params for this application.
     *
     * @return Routing params map.
     */
    public HashMap<String, String> getRoutingParams() {
        return (routingParams == null) ? new HashMap<String, String>() : routingParams;
    }

    /**
     * Set routing params for this application.
     *
     * @param routingParams Routing params map.
     */
    public void setRoutingParams(HashMap<String, String> routingParams) {
        this.routingParams = routingParams;
    }

    /**
     * Get the loaded flag.
     *
     * @return true if loaded.
     */
    public boolean isLoaded() {
        return loaded;
    }
}
