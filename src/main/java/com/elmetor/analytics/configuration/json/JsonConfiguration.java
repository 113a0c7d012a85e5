/*
 * Wraps a parsed JSON object so configuration can be read by key as scalar text, lists of strings,
 * nested configurations or lists of them. Every getter goes through getToken, which filters the
 * raw value by type, and each getter then keeps only the shape it expects. A missing key, a null
 * or empty key, or a value of the wrong kind gives null rather than an exception. Nested objects
 * come back as new JsonConfiguration wrappers around the nested JSONObject values.
 */
package com.elmetor.analytics.configuration.json;

import com.elmetor.analytics.framework.configuration.IConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConfiguration implements IConfiguration {
    private JSONObject store;

    /**
     * Rejecting null here lets every getter dereference store without a check. The constructor is
     * package-private, so code outside this package gets instances through
     * JsonConfigurationManager.buildConfiguration or the nested getters.
     */
    JsonConfiguration(JSONObject store) {
        if (store == null) {
            throw new NullPointerException("The supplied JSON object cannot be null.");
        }
        this.store = store;
    }

    public JSONObject getStore() {
        return store;
    }

    @Override
    public String getValue(String key) {
        String value = null;
        Object token;
        try {
            // A missing key makes store.get throw JSONException, and that exception becomes a null
            // result instead of propagating.
            token = this.getToken(key);
        } catch (JSONException e) {
            return value;
        }

        // Only strings, numbers and booleans are rendered as text: for {"retries": 3},
        // getValue("retries") gives "3", while an array, an object or a Character token gives
        // null.
        if (token instanceof String || token instanceof Integer || token instanceof Boolean || token instanceof Long
                || token instanceof Double || token instanceof Float) {
            value = token.toString();
        }

        return value;
    }

    @Override
    public List<String> getValues(String key) {
        List<String> result = null;
        Object token;
        try {
            token = getToken(key);
        } catch (JSONException exception) {
            return result;
        }

        // A key that holds a single string rather than an array gives null, not a one-element
        // list.
        if (token instanceof JSONArray) {
            JSONArray array;
            array = (JSONArray) token;
            result = convertJsonArrayToListOfString(array);
        }

        return result;
    }

    @Override
    public IConfiguration getConfiguration(String key) {
        IConfiguration result = null;
        Object token;
        try {
            token = this.getToken(key);
        } catch (JSONException e) {
            return result;
        }

        if (token instanceof JSONObject) {
            result = new JsonConfiguration((JSONObject) token);
        }

        return result;
    }

    @Override
    public List<IConfiguration> getConfigurations(String key) {
        List<IConfiguration> result = null;
        Object token;
        try {
            token = getToken(key);
        } catch (JSONException exception) {
            return result;
        }

        if (token instanceof JSONArray) {
            result = convertJsonArrayToListOfIConfiguration((JSONArray) token);
        }

        return result;
    }

    /**
     * Keeps only the string elements, in order, and drops the rest: ["a", 2, "b"] becomes ["a",
     * "b"], and an array with no strings gives an empty list, not null.
     */
    private List<String> convertJsonArrayToListOfString(JSONArray array) {
        List<String> strings = new ArrayList<String>();

        String string;
        for (int i = 0; i < array.length(); i++) {
            try {
                if (array.get(i) instanceof String) {
                    string = array.getString(i);
                    strings.add(string);
                }
            } catch (JSONException exception) {
            }
        }

        return strings;
    }

    /**
     * Applies the same filtering to objects: any element that is not a JSONObject is skipped, so
     * an array of only numbers gives an empty list.
     */
    private List<IConfiguration> convertJsonArrayToListOfIConfiguration(JSONArray array) {
        List<IConfiguration> configurations = new ArrayList<IConfiguration>();

        for (int i = 0; i < array.length(); i++) {
            try {
                if (array.get(i) instanceof JSONObject) {
                    configurations.add(new JsonConfiguration(array.getJSONObject(i)));
                }
            } catch (JSONException exception) {
            }
        }

        return configurations;
    }

    public Object getToken(String key) throws JSONException {
        // A null or empty key returns null before the store is touched.
        if ((key == null) || ("".equals(key))) {
            return null;
        }

        Object _token = store.get(key);
        // Because && binds tighter than ||, this reads as "null, or none of the listed types", so
        // JSONObject.NULL and any other unlisted type come back as null.
        if ((_token == null) || (!(_token instanceof String)) && (!(_token instanceof JSONArray))
                && (!(_token instanceof JSONObject)) && (!(_token instanceof Integer))
                && (!(_token instanceof Boolean)) && (!(_token instanceof Double)) && !(_token instanceof Float)
                && !(_token instanceof Long) && !(_token instanceof Character)) {
            return null;
        }
        return _token;
    }
}
