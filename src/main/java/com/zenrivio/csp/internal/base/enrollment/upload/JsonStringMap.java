/*
 * Renders a string-to-string map as a flat JSON object; ContextEnrollRequest uses it for key
 * types.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

//This is a type of arraymap - where key and value are Strings.
class JsonStringMap {

    private HashMap<String, String> entries;

    public HashMap<String, String> getEntries() {
        if (entries == null)
            return new HashMap<String, String>();
        return entries;
    }

    public void setEntries(HashMap<String, String> entries) {
        this.entries = entries;
    }

    /**
     * If put throws, the loop stops and the keys added so far are returned. A null value adds no
     * entry, because JSONObject.put with null removes the name.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        String key = "";
        try {
            for (Iterator<String> iter = getEntries().keySet().iterator(); iter.hasNext(); ) {
                key = iter.next();
                json.put(key, getEntries().get(key));
            }
        } catch (Exception e) {
        }
        return json;
    }
}
