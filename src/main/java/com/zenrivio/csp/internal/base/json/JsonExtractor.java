package com.zenrivio.csp.internal.base.json;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.debug.DebugLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility wrapper for extracting typed values from JSON.
 */
public class JsonExtractor {
    JSONObject json = null;
    private static final String TAG = JsonExtractor.class.getSimpleName();

    /**
     * Load JSON payload into the extractor.
     *
     * @param data JSON text.
     * @param isArray If true, parse as JSONArray and use the first object.
     * @throws CspGeneralException Wrapper for JSON parsing errors.
     */
    public void load(String data, boolean isArray) throws CspGeneralException {
        try {
            if (isArray) {
                JSONArray jsonArray = new JSONArray(data);
                json = jsonArray.getJSONObject(0);
            } else {
                json = new JSONObject(data);
            }
        }catch (Exception e){
            throw new CspGeneralException(e.getMessage(),e.getMessage());
        }
    }

    /**
     * Remove a key from the JSON and return its value as a string.
     *
     * @param key Key name.
     * @param mandatory If true, throw when value is missing or empty.
     * @param removeNotPresent Not used.
     * @param removeIgnoreCase If true, match key ignoring case.
     * @return Extracted string (empty if missing and not mandatory).
     * @throws CspGeneralException When mandatory extraction fails.
     */
    public String extractString(String key, boolean mandatory, boolean removeNotPresent, boolean removeIgnoreCase) throws CspGeneralException {
        String value = "";

        try {

            if (removeIgnoreCase) {
                for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                    String keyVal = iterator.next();
                    if(keyVal.compareToIgnoreCase(key)==0){
                        key = keyVal;
                        break;
                    }
                }
            }

            Object tempVal = json.remove(key);

            value = (tempVal != null) ? tempVal.toString() : "";
        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception in extractStringFromJSON " + e.getMessage());
        }

        if (mandatory && (value == null || value.isEmpty())) {
            throw new CspGeneralException("Mandatory value extraction failed",
                    String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
        }

        return value;
    }

    /**
     * Remove a key from the JSON and return its value.
     *
     * @param key Key name.
     * @return Removed value as string, or null if missing.
     */
    public String removeString(String key) {
        String value = null;
        try {
            Object tempVal = json.remove(key);

            value = (tempVal != null) ? tempVal.toString() : null;
        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception in extractStringFromJSON " + e.getMessage());
        }
        return value;
    }

    /**
     * Extract a long value for a key.
     *
     * @param key Key name.
     * @param mandatory If true, throw when missing.
     * @param removeNotPresent If true, match key ignoring case.
     * @return Long value (0 when missing and not mandatory).
     * @throws CspGeneralException When mandatory extraction fails.
     */
    public long extractLong(String key, boolean mandatory, boolean removeNotPresent) throws CspGeneralException {
        long value = 0;
        try {
            value = Long.valueOf(extractString(key, mandatory, false, removeNotPresent));
        }catch (java.lang.NumberFormatException nfe){
            if (mandatory)
                throw new CspGeneralException(nfe.getMessage(),nfe.getMessage());
        }catch (Exception e){
            throw new CspGeneralException(e.getMessage(),e.getMessage());
        }
        return value;
    }

    /**
     * Extract an int value for a key.
     *
     * @param key Key name.
     * @param mandatory If true, throw when missing.
     * @param removeNotPresent If true, match key ignoring case.
     * @return Int value (0 when missing and not mandatory).
     * @throws CspGeneralException When mandatory extraction fails.
     */
    public int extractInt(String key, boolean mandatory, boolean removeNotPresent) throws CspGeneralException {
        int value = 0;
        try {
            value = Integer.valueOf(extractString(key, mandatory, false, removeNotPresent));
        }catch (java.lang.NumberFormatException nfe){
            if (mandatory)
                throw new CspGeneralException(nfe.getMessage(),nfe.getMessage());
        }catch (Exception e){
            throw new CspGeneralException(e.getMessage(),e.getMessage());
        }
        return value;
    }

    /**
     * Extract a boolean value for a key.
     *
     * @param key Key name.
     * @param mandatory If true, throw when missing.
     * @param removeNotPresent If true, match key ignoring case.
     * @return Boolean value (false when missing and not mandatory).
     * @throws CspGeneralException When mandatory extraction fails.
     */
    public boolean extractBoolean(String key, boolean mandatory, boolean removeNotPresent) throws CspGeneralException {
        boolean isTrue = false;
        String strTrue = extractString(key, mandatory, false, removeNotPresent);
        try {
            int nTrue  = Integer.parseInt(strTrue);
            isTrue = (nTrue>0)?true:false;
        }catch (java.lang.NumberFormatException nfe){
            isTrue = Boolean.parseBoolean(strTrue);
        }catch (Exception e){
            throw new CspGeneralException(e.getMessage(),e.getMessage());
        }
        return isTrue;
    }

    /**
     * Extract lowercase-key map of string values.
     *
     * @return Map of key/value pairs.
     */
    public HashMap<String, String> getAllLowercaseStrings() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String key, value;
        Iterator<String> iterator = getJson().keys();
        while (iterator.hasNext()) {
            String originalKey = iterator.next();
            key = originalKey.toLowerCase();
            value = null;
            try {
                value = getJson().getString(originalKey);
            } catch (Exception e) { }
            if (value != null) {
                hashMap.put(key, value);
            }
        }
        return hashMap;
    }

    /**
     * Extract a nested JSON object and return it as a string map.
     *
     * @param key Key name for the JSON object.
     * @param mandatory If true, throw when missing.
     * @return Map of string pairs.
     * @throws CspGeneralException When mandatory extraction fails.
     */
    public HashMap<String, String> extractHashMap(String key , boolean mandatory) throws CspGeneralException {
        HashMap<String, String> map = new HashMap<>();
        try {
            String value = "";
            value = extractString(key, false, false, false);
            JSONObject obj = new JSONObject(value);
            if (obj != null) {
                for (Iterator<String> iterator = obj.keys(); iterator.hasNext();) {
                    String k = iterator.next();
                    map.put(k, String.valueOf(obj.get(k)).trim());
                }
            }

        } catch (Exception e) {
            DebugLog.debug(TAG, "Exception in extractHashmapFromJSON " + e.getMessage());
        }
        if (mandatory && (map == null || map.size()==0)) {
            throw new CspGeneralException("Mandatory value extraction failed",
                    String.format("Value extraction for key %s in %s JSON failed", key, json.toString()));
        }
        return map;
    }

    /**
     * Extract all string values keyed by their original key names.
     *
     * @return Map of key/value pairs.
     */
    public HashMap<String, String> getAllStrings() {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        String key, value;
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            key = iterator.next();
            value = null;
            try {
                value = json.getString(key);
            } catch (Exception e) { }
            if (value != null) {
                hashMap.put(key, value);
            }
        }
        return hashMap;
    }

    /**
     * Get the underlying JSONObject.
     *
     * @return JSONObject instance.
     */
    public JSONObject getJson() {
        return json;
    }
}
