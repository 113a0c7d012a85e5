/*
 * Renders a map of app ids to EnrollmentPayload as a JSON object in which each key maps to a
 * one-element array holding that payload's JSON.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

//This is a type of arraymap - where key is String and Value in between [ ]
class JsonArrayMap {

    private HashMap<String, EnrollmentPayload> entries;

    public HashMap<String, EnrollmentPayload> getEntries() {
        if (entries == null)
            return new HashMap<String, EnrollmentPayload>();
        return entries;
    }

    public void setEntries(HashMap<String, EnrollmentPayload> entries) {
        this.entries = entries;
    }

    /**
     * An exception stops the loop: keys added before it stay and the rest are dropped without
     * notice. Key order follows HashMap iteration.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray appInfo;
        String key = "";
        try {
            for (Iterator<String> iter = getEntries().keySet().iterator(); iter.hasNext(); ) {
                appInfo = new JSONArray();
                key = iter.next();
                appInfo.put(getEntries().get(key).toJson());
                json.put(key, appInfo);
            }
        } catch (Exception e) {
        }
        return json;
    }

}
