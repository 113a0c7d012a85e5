/*
 * Holds one parsed service discovery answer: application id, ttl, profile status and a list of
 * ServiceConfig entries. It also carries routing params and an expired flag, which the store and
 * client set from outside the JSON. load fills the fields through JsonExtractor, then turns the
 * urls array into ServiceConfig objects via parseUrls and newUrl. The parser and entry objects are
 * created only through the public factory methods, so a subclass can swap them.
 */
package com.zenrivio.csp.internal.base.discovery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.json.JsonExtractor;

/**
 * This class contains the details about the endpoint and the corresponding application.
 */
public class ServiceDiscoveryResult {

    private static final String TAG = ServiceDiscoveryResult.class.getSimpleName();
    private String applicationId;
    private String ttl;
    private String profileStatus;
    private HashMap<String, String> extras = new HashMap<String, String>();
    private HashMap<String, String> headers = new HashMap<String, String>();
    private ArrayList<ServiceConfig> urls = new ArrayList<ServiceConfig>();
    private HashMap<String, String> routingParams = new HashMap<String, String>();
    /**
     * Not part of the JSON. loadFromStore sets it when the stored ttl is already past, and
     * resolveDiscovery reads it.
     */
    private boolean expired = false;

    public void setApplicationId(String appId) {
        applicationId = appId;
    }

    /**
     * Never returns null, so callers get an empty string for a missing ttl.
     */
    public String getTtl() {
        return ttl == null ? "" : ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    public ArrayList<ServiceConfig> getUrls() {
        // Returns a new empty list when the field was set to null, so the result is never null.
        return urls == null ? new ArrayList<ServiceConfig>() : urls;
    }

    public void setUrls(ArrayList<ServiceConfig> urls) {
        this.urls = urls;
    }

    public HashMap<String, String> getRoutingParams() {
        return routingParams;
    }

    public void setRoutingParams(HashMap<String, String> routingParams) {
        this.routingParams = routingParams;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    /**
     * This to parse JSON string
     * @param sdJson JSON string
     * @return true if the JSON could be parsed
     */
    public boolean load(String sdJson) {
        // Returns false only when the parser or one of the three top-level extractions throws. A
        // problem inside the urls array is logged and load still returns true, keeping any entries
        // parsed before it. Entries are appended to the existing list, so loading twice into one
        // object lists them twice.
        boolean ret = true;

        JsonExtractor parser = newParser();
        try {
            parser.load(sdJson,true);
            applicationId = parser.extractString("application_id", true, false, false);
            ttl = parser.extractString("ttl", true, false, false);
            profileStatus = parser.extractString("profile_status", true, false, false);

            String strUrlsJson = parser.extractString("urls", false, false, false);
            try {
                //ws url
                JSONArray jsArr = parseUrls(strUrlsJson);
                // If parseUrls returned null, calling length throws, and the inner catch logs it
                // and leaves the list unchanged.
                for(int i=0;i<jsArr.length();i++) {
                    JSONObject url = jsArr.getJSONObject(i);
                    ServiceConfig wsurl = newUrl();
                    // Each array element is passed to ServiceConfig.load as its own JSON string.
                    wsurl.load(url.toString());
                    urls.add(wsurl);
                }
            }catch(Exception e) {
                DebugLog.error(TAG,"Exception in parsing URL in load :"+e.getMessage());
            }
        }catch(Exception ex) {
            ret = false;
            DebugLog.error(TAG,"Exception in load :"+ex.getMessage());
        }

        return ret;
    }

    public JsonExtractor newParser() {
        return new JsonExtractor();
    }

    public ServiceConfig newUrl() {
        return new ServiceConfig();
    }

    /**
     * Returns null instead of throwing when the string is not a JSON array, after printing the
     * stack trace.
     */
    public JSONArray parseUrls(String strUrlsJson) {
        JSONArray ret = null;
        try {
            ret = new JSONArray(strUrlsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
