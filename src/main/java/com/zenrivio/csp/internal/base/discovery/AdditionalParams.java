package com.zenrivio.csp.internal.base.discovery;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.debug.DebugLog;

/**
 * Parsed additional parameters for a service configuration entry.
 */
public class AdditionalParams {
    private static final String TAG = AdditionalParams.class.getSimpleName();
    private String retryType;
    private String httpMethod;
    private String randomize;

    /**
     * Get retry policy type.
     *
     * @return Retry type string.
     */
    public String getRetryType() {
        return retryType;
    }

    /**
     * Set retry policy type.
     *
     * @param retryType Retry type string.
     */
    public void setRetryType(String retryType) {
        this.retryType = retryType;
    }

    /**
     * Set HTTP method for the service.
     *
     * @param httpMethod HTTP method string.
     */
    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Get randomize value.
     *
     * @return Randomize value string.
     */
    public String getRandomize() {
        return randomize;
    }

    /**
     * Set randomize value.
     *
     * @param randomize Randomize value string.
     */
    public void setRandomize(String randomize) {
        this.randomize = randomize;
    }

    /**
     * Parse additional params from JSON string.
     *
     * @param json JSON text containing additional params.
     */
    protected void loadAdditionalParams(String json)
    {
        JsonExtractor jsonParser = createJsonExtractor();
        try {
            jsonParser.load(json,false);
            setRetryType(jsonParser.removeString("retry_type"));
            setHttpMethod(jsonParser.removeString("http_method"));
            setRandomize(jsonParser.removeString("randomize"));
        } catch (CspGeneralException e) {
            DebugLog.debug(TAG, "Exception in loadCspAdditionalParams :" + e.getMessage());
        }
    }

    /**
     * Create JsonExtractor instance.
     *
     * @return JsonExtractor instance.
     */
    public JsonExtractor createJsonExtractor()
    {
        return new JsonExtractor();
    }
}
