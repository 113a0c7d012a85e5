package com.zenrivio.csp.internal.base.discovery;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.http.UrlUtils;

/**
 * Service configuration for a CSP sub service.
 */
public class ServiceConfig {
    private static final String TAG = ServiceConfig.class.getSimpleName();
    private String serviceName;
    private String primaryUrl;
    private String secondaryUrl;
    private String refreshType;
    private AdditionalParams additionalParams;

    /**
     * Get the logical CSP sub service name.
     *
     * @return Service name.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Set the logical CSP sub service name.
     *
     * @param serviceName Service name.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Get primary endpoint URL for the service.
     *
     * @return Primary URL.
     */
    public String getPrimaryUrl() {
        return primaryUrl;
    }

    /**
     * Set primary endpoint URL for the service.
     *
     * @param primaryUrl Primary URL.
     */
    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    /**
     * Get secondary endpoint URL for the service.
     *
     * @return Secondary URL.
     */
    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    /**
     * Set secondary endpoint URL for the service.
     *
     * @param secondaryUrl Secondary URL.
     */
    public void setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }

    /**
     * Set the refresh type of this service.
     *
     * @param refreshType Refresh type string.
     */
    public void setRefreshType(String refreshType) {
        this.refreshType = refreshType;
    }

    /**
     * Get additional parameters parsed from the discovery response.
     *
     * @return Additional params instance.
     */
    public AdditionalParams getAdditionalParams() {
        if (additionalParams == null)
        {
            additionalParams = createAdditionalParams();
        }
        return additionalParams;
    }

    /**
     * Set additional parameters for the service configuration.
     *
     * @param additionalParams Additional params instance.
     */
    public void setAdditionalParams(AdditionalParams additionalParams) {
        this.additionalParams = additionalParams;
    }

    /**
     * Method to populate this object from json
     * @param jsonStr String json
     * @return true if loading succeeded.
     */
    public boolean load(String jsonStr) {
        boolean loaded = true;
        JsonExtractor jsonParser = createJsonExtractor();

        try {
            jsonParser.load(jsonStr,false);
            setServiceName(jsonParser.extractString("service_name", true, false, false));
            setPrimaryUrl(UrlUtils.normalizeUrl(jsonParser.extractString("primary_url", true, false,false)));
            setSecondaryUrl(UrlUtils.normalizeUrl(jsonParser.extractString("secondary_url", false, false,false)));
            setRefreshType(jsonParser.extractString("refresh_type", false, false,false));

            String sAdditionalParams = jsonParser.extractString("additional_params", false, false,false);
            if (sAdditionalParams != null && !sAdditionalParams.isEmpty() && !sAdditionalParams.equalsIgnoreCase("null"))
                getAdditionalParams().loadAdditionalParams(sAdditionalParams);

        } catch (Exception e){
            DebugLog.debug(TAG, "Exception in load :" + e.getMessage());
            loaded = false;
        }

        return loaded;
    }

    /**
     * Create JsonExtractor instance.
     *
     * @return JsonExtractor instance.
     */
    public JsonExtractor createJsonExtractor(){
        return new JsonExtractor();
    }

    /**
     * Create AdditionalParams instance.
     *
     * @return AdditionalParams instance.
     */
    public AdditionalParams createAdditionalParams()
    {
        return new AdditionalParams();
    }

}
