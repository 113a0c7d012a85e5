/*
 * Reads an ordered list of configuration sources from a JSON string kept in the preference store
 * under "firebase_default_config", creates each source from its class name, and answers string,
 * boolean and long lookups by asking the sources in descending priority order. reload must run
 * before any lookup can reach a source. Until then, or when no source has the key, the getters
 * parse the same stored JSON directly and return its top-level value or a default. syncAll and
 * isSyncCompleted pass sync work to the sources built by the latest reload.
 */
package com.zenrivio.android.configurations.core.managers;

import android.content.Context;

import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.exceptions.ConfigurationNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {

    /**
     * Null until reload succeeds, and set back to null when the stored JSON is missing or empty;
     * the getters then go straight to the fallback parsing.
     */
    private List<ConfigSource> sources;

    public class ConfigEntry {
        String name;
        int priority;
    }

    private Context context;

    private final static String TAG = ConfigManager.class.getSimpleName();

    public ConfigManager(Context context) {
        this.context = context;
    }

    /**
     * The steps run in a fixed order: entries are parsed, sorted so the highest priority comes
     * first, then created and initialised with the context just stored. If a class cannot be
     * loaded or created, the exception propagates before the assignment, so the previous sources
     * list stays in place.
     */
    public void reload(Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        this.context = context;
        List<ConfigEntry> entries = loadConfigEntries();
        sortByPriority(entries);
        sources = createSources(entries);
    }

    /**
     * Returns null for null entries, which makes reload clear the sources. Each source gets
     * initConfig before it is added, so the result keeps the sorted entry order.
     */
    public List<ConfigSource> createSources(List<ConfigEntry> entries) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (entries == null){
            return null;
        }

        List<ConfigSource> result = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++){
            ConfigSource source = createSource(entries, i);
            source.initConfig(context);
            result.add(source);
        }
    return result;
    }

    public ConfigSource createSource(List<ConfigEntry> entries, int i) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // The named class needs a public no-argument constructor and must implement ConfigSource,
        // otherwise the cast throws ClassCastException.
        return (ConfigSource)Class.forName(entries.get(i).name).newInstance();
    }

    public void sortByPriority(List<ConfigEntry> entries){

        if (entries != null){
            // Sorts in descending order: priorities 1, 5, 3 become 5, 3, 1, so the largest value
            // is consulted first. Collections.sort is stable, so equal priorities keep their JSON
            // order.
            Collections.sort(entries, new Comparator() {

                @Override
                public int compare(Object o, Object o1) {
                    return compareEntries((ConfigEntry) o, (ConfigEntry) o1);
                }

                public int compareEntries(ConfigEntry o1, ConfigEntry o2){
                    return o2.priority - o1.priority;
                }
            });
        }
    }

    /**
     * Returns null when the stored string is absent or empty, and an empty list when the JSON has
     * no "configManagers". A parse error ends the loop and returns the entries read before it. An
     * element without "priority" keeps priority 0.
     */
    public List<ConfigEntry> loadConfigEntries(){

        List<ConfigEntry> configManagerList = new ArrayList<>();
        String json = getPreferences().getString("firebase_default_config",null);

        if (json != null && !json.equals("")){
            try {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.has("configManagers")) {
                    JSONArray manList = jsonObject.getJSONArray("configManagers");
                    for (int i = 0; i < manList.length(); i++) {

                        // Reuses jsonObject for the current array element, since the top-level
                        // object is no longer needed once the array has been fetched.
                        jsonObject = manList.getJSONObject(i);
                        ConfigEntry ce = new ConfigEntry();
                        if (jsonObject.has("name")) {
                            ce.name = jsonObject.getString("name");
                        }
                        if (jsonObject.has("priority")) {
                            ce.priority = jsonObject.getInt("priority");
                        }
                        configManagerList.add(ce);
                    }
                }
            } catch (JSONException ex) {
            }
        } else {
            configManagerList = null;
        }
        return configManagerList;
    }

    public PreferenceStore getPreferences() {
        return ConfigurationHolder.getPreferences();
    }

    /**
     * The first source that has the key wins; a source signals absence by throwing
     * ConfigurationNotFoundException, and the loop moves on to the next. If no source matches, the
     * top-level key of the stored default JSON is used.
     */
    public String getString(String key) {
        if (sources != null){
            for (int i = 0; i < sources.size(); i++){
                try {
                    return sources.get(i).getString(key);
                } catch (ConfigurationNotFoundException ignore){}
            }
        }
        return getStringFallback(key);
    }

    /**
     * Parses the stored JSON again on every call. Returns "" when the JSON is absent, cannot be
     * parsed, or lacks the key.
     */
    private String getStringFallback(String key) {

        String value = "";
        String json = getPreferences().getString("firebase_default_config", null);

        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.has(key)) {
                    value = jsonObject.getString(key);
                }
            } catch (JSONException ex) {
            }
        }

        return value;
    }

    private boolean getBooleanFallback(String key) {

        boolean value = false;

        String json = getPreferences().getString("firebase_default_config", null);

        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.has(key)) {
                    value = jsonObject.getBoolean(key);
                }
            } catch (JSONException ex) {
            }
        }

        return value;
    }

    private long getLongFallback(String key) {
        // This value is returned when the key is missing or cannot be read as a long.
        long value = -999999;
        String json = getPreferences().getString("firebase_default_config", null);

        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                if (jsonObject.has(key)) {
                    value = jsonObject.getLong(key);
                }
            } catch (JSONException ex) {
            }
        }

        return value;
    }

    /**
     * Works like getString, except that a ClassCastException from a source ends the search and
     * goes straight to the stored JSON, skipping lower-priority sources.
     */
    public boolean getBoolean(String key) {

        if (sources != null){
            for (int i = 0; i < sources.size(); i++){
                try {
                    return sources.get(i).getBoolean(key);
                } catch (ConfigurationNotFoundException ignore) {
                } catch (ClassCastException ex){
                    return getBooleanFallback(key);
                }
            }
        }
        return getBooleanFallback(key);
    }

    /**
     * A NumberFormatException from a source ends the search the same way and skips the remaining
     * sources.
     */
    public long getLong(String key) {
        if (sources != null){
            for (int i = 0; i < sources.size(); i++){
                try {
                    return sources.get(i).getLong(key);
                } catch (ConfigurationNotFoundException ignore){
                } catch (NumberFormatException ex){
                    return getLongFallback(key);
                }
            }
        }
        return getLongFallback(key);
    }

    public void syncAll() {
        // Calls syncConfig on each source in priority order; nothing happens before reload has
        // built the sources.
        if (sources != null){
            for (int i = 0; i < sources.size(); i++){
                sources.get(i).syncConfig();
            }
        }
    }

    /**
     * True as soon as any single source has synced. Null or empty sources count as done.
     */
    public boolean isSyncCompleted() {
        // The empty list that reload builds when "configManagers" is absent therefore counts as
        // complete at once, which releases waiting callers.
        if (sources != null && !sources.isEmpty()){
            for (int i = 0; i < sources.size(); i++){
                if (sources.get(i).isSynchCompleted()){
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
