/*
 * Serializes key type information as a nested key_types object and writes each extra entry as a
 * top-level key beside it.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Key Info Pay load holds key types information and extra parameters.
 */
class KeyInfoPayload {

    private JsonStringMap keyTypes;
    private HashMap<String, String> extras;

    public JsonStringMap getKeyTypes() {
        return keyTypes != null ? keyTypes : new JsonStringMap();
    }

    public void setKeyTypes(JsonStringMap keyTypes) {
        this.keyTypes = keyTypes;
    }

    public HashMap<String, String> getExtras() {
        // When unset, a new empty map is returned on every call, so entries added to it are lost.
        return extras != null ? extras : new HashMap<String, String>();
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }

    public JSONObject toJson() {
        JSONObject retVal = new JSONObject();
        try {
            // Any exception here or in the loop is swallowed, and the partly built object is
            // returned.
            retVal.put("key_types", getKeyTypes().toJson());

            // An extra named key_types would overwrite the nested object, because put replaces
            // existing keys.
            HashMap<String, String> map = getExtras();
            for (String key : map.keySet()) {
                retVal.put(key, map.get(key));
            }
        } catch (Exception e) {
        }

        return retVal;
    }

}
