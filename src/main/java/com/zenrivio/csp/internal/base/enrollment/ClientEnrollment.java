/*
 * Holds a client id, nonce and TTL, and fills them from a JSON response. The JsonExtractor that
 * reads the response comes from a public factory method.
 */
package com.zenrivio.csp.internal.base.enrollment;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.debug.DebugLog;

public class ClientEnrollment {
    private String clientId;
    private String nonce;
    private long ttl;

    private static final String logTag = ClientEnrollment.class.getSimpleName();

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    /**
     * A TTL of zero or below is given as an empty string, so a ttl of 0 gives "" while 3600 gives
     * "3600". EnrollmentStore writes this form to the ttl column.
     */
    public String getTtlAsString() {
    	if(ttl > 0) {
    		return String.valueOf(ttl);
    	} else {
    		return "";
    	}
    }

    /**
     * Public and non-final, so a subclass can supply its own parser.
     */
    public JsonExtractor createParser() {
        return new JsonExtractor();
    }

    /**
     * Returns false if loading or any extraction throws. Fields set before the failure keep their
     * new values, so a false result can leave the object partly updated.
     */
    public boolean parseFrom(String rawJson) {
        JsonExtractor jsonParser = createParser();
        boolean status = true;

        try {
            jsonParser.load(rawJson, false);
            setClientId(jsonParser.extractString("client_id", true, false, false));
            setNonce(nonce = jsonParser.extractString("nonce", true, false, false));
            setTtl(jsonParser.extractLong("ttl", true, false));
        } catch (Exception ex) {
            status = false;
            DebugLog.error(logTag, "Exception in load :" + ex.getMessage());
        }

        return status;
    }
}
