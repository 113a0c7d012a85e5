/*
 * Reads and writes rules as named String entries of a SharedPrefsStorage. getRules copies only the
 * String-valued entries into a new HashMap, which the caller may change freely; RuleManager merges
 * its two stores into one. putRule writes one rule under its name and commits it at once.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

import com.zenrivio.config.SharedPrefsStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * Rules kept by name; each value is the rule's JSON: id, type, description, condition and action.
 */
public final class RuleStorage extends SharedPrefsStorage {

    public RuleStorage(Context context, String name) {
        super(context, name);
    }

    public Map<String, String> getRules() {
        Map<String, String> rules = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : getAll().entrySet()) {
            // Entries of any other value type are left out of the result.
            if (entry.getValue() instanceof String) {
                rules.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return rules;
    }

    public void putRule(String name, String json) {
        // Saving under an existing name replaces that rule's JSON.
        edit().putString(name, json).commit();
    }
}
