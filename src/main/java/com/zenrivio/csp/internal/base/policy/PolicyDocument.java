package com.zenrivio.csp.internal.base.policy;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.internal.base.cache.CacheMarker;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.csp.internal.base.json.JsonExtractor;

/**
 * This class represents policy document
 * <br/>
 * CSP policy document comprises three fields -
 * <br/>
 * policy_id - identifier of the policy<br/>
 * policy_version - version of the policy<br/>
 * policy_general_settings - policy configuration parameters<br/>
 */
public class PolicyDocument {
    
    /**
     * The tag is taken from CacheMarker, so warnings from this class are logged under that class's
     * name.
     */
    private static final String logTag = CacheMarker.class.getSimpleName();
    private String policyId;
    private String policyVersion;
    private PolicyConfig settings;

    /**
     * Constructor
     */
    public PolicyDocument() {
    }

    /**
     * Parses policy JSON and initializes policy params
     * @param json underlying policy used in serialized format
     */
    public boolean load(String json) {

        boolean status = true;
        JsonExtractor parser = newStore();

        try {
            parser.load(json, false);
            policyId = parser.extractString("policy_id",true,false,false);
            policyVersion = parser.extractString("policy_version",true,false,false);

            // get the existing policy general settings
            String policyGeneralSettingsJson = parser.extractString("policy_general_settings",false,false,false);
            
            // Keys of the current settings that are missing from the new ones are carried over
            String newPolicyGeneralSettings = null;
            // On the first load settings is null, so nothing is merged and the new settings are
            // used as they are.
            if(null != settings) {
                String oldPolicyGeneralSettings = settings.toJson().toString();
                // mergeJson returns null on any parse error, and the code below then falls back to
                // the new settings alone.
                newPolicyGeneralSettings=mergeJson(oldPolicyGeneralSettings, policyGeneralSettingsJson);
            }

            if(null == newPolicyGeneralSettings) {
                newPolicyGeneralSettings = policyGeneralSettingsJson;  
            }

            // A fresh PolicyConfig is built every time, so the merged JSON must already carry
            // every key that should survive.
            settings = newSettings();
            settings.load(newPolicyGeneralSettings);
        } catch(Exception e){
            DebugLog.warn(logTag, "Exception in load :" + e.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * Merge two similar JSON.
     * First JSON would be merged with second.
     * @param json1 First JSON Object
     * @param json2 Second JSON Object
     * @return Merged JSON object as String. It will return null in case of exceptions
     */
    private String mergeJson(String json1, String json2) {
        JSONObject json1Obj = null, json2Obj = null;
        String mergedPolicy = null;

        try {
            json1Obj = new JSONObject(json1);
            json2Obj = new JSONObject(json2);

            // Only keys missing from json2 are copied, so json2 wins on conflicts. For example,
            // {a:1,b:2} merged into {b:5} gives {b:5,a:1}.
            Iterator<String> keys = json1Obj.keys();
            
            while(keys.hasNext()) {
                String keyStr = keys.next();
                if(!json2Obj.has(keyStr)) {
                    // Values are copied at the top level only, so a nested object in json2 fully
                    // replaces the one in json1.
                    json2Obj.put(keyStr, json1Obj.get(keyStr));
                }
            }
            mergedPolicy = json2Obj.toString();

        } catch (Exception e) {
            DebugLog.warn(logTag, "Exception in mergeSimilarJSON :" + e.getMessage());
        }

        return mergedPolicy;
    }
    /**
     * Returns policy document in serialized format
     */
    public String toJson() {
        String json = null;
        try {
            JSONObject policyJsonObj = newJsonObject();
            policyJsonObj.put("policy_id", policyId);
            policyJsonObj.put("policy_version", policyVersion);
            // This throws NullPointerException if settings was never loaded or set, since only
            // JSONException is caught.
            policyJsonObj.put("policy_general_settings",settings.toJson());
            json = policyJsonObj.toString();
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Returns policy identifer
     * @return policy identifer used in serialized form
     */
    public String getPolicyId(){
        return policyId;
    }

    /**
     * Returns settings inside the policy document
     * @return settings contained in this document
     */
    public PolicyConfig getSettings() {
        return this.settings;
    }

    /**
     * Sets the policy id into document
     * @param id policy identifier
     */
    public void setPolicyId(String id)
    {
        this.policyId = id;
    }

    /**
     * Sets the policy version
     * @param version policy version
     */
    public void setPolicyVersion(String version)
    {
        this.policyVersion = version;
    }

    /**
     * Sets policy configuration
     * @param settings policy configuration to be set
     */
    public void setSettings(PolicyConfig settings)
    {
        this.settings = settings;
    }

    /**
     * Checks whether event data collection is enabled for the given type of event
     * <br/>
     * Supported types are - exception, warning, log, instrumentation, genappevent and custom events
     * @param type type of event
     * @return true if data collection is enabled, false otherwise
     */
    public boolean isEnabled(String type)
    {
        boolean status;

        // The global collection switch overrides every per-type flag.
        if(!settings.getEventDataCollection())
            return false;

        // Matching ignores case, and "instru" and "instrumentation" refer to the same setting.
        if(type.equalsIgnoreCase("exception"))
            status = settings.getExceptionEventEnabled();
        else if(type.equalsIgnoreCase("warning"))
            status = settings.getWarningEventEnabled();
        else if(type.equalsIgnoreCase("log"))
            status = settings.getLogEventEnabled();
        else if(type.equalsIgnoreCase("instru") ||
                type.equalsIgnoreCase("instrumentation"))
            status = settings.getInstruEventEnabled();
        else if(type.equalsIgnoreCase("genappevent"))
            status = settings.getGenAppEventEnabled();
        else
            status = hasEntry(settings.getCustomEvents(), type);

        return status;
    }

    /**
     * The list has the form "name:level,name:level"; only the name before the colon is compared,
     * so an entry with no level still matches.
     */
    private boolean hasEntry(String list, String type) {

        boolean foundEntry = false;

        // An empty list or an empty type never matches.
        if (list == null || list.isEmpty() || type == null || type.isEmpty())
            return foundEntry;

        try {
            String[] events = list.split(",");
            for (String singleEvent : events) {
                String[] keyValuePair = singleEvent.split(":");
                if (keyValuePair.length <= 0)
                    continue;

                String eventType = keyValuePair[0].trim();
                if (eventType.equalsIgnoreCase(type.trim()))
                    return true;
            }
        } catch (Exception e) {
            DebugLog.warn(logTag, e.getMessage());
        }

        return foundEntry;
    }

    /**
     * Returns the minimum data collection level that should be achieved for given type of event.
     * <br/>
     * Supported types are - exception, warning, log, instrumentation, genappevent and custom events
     * @param type type of event
     * @return minimum data collection level for the given event
     */
    public int getLevel(String type)  {
        int level;

        if(type.equalsIgnoreCase("exception"))
            level = settings.getExceptionEventUploadInterval();
        else if(type.equalsIgnoreCase("warning"))
            level = settings.getWarningEventUploadInterval();
        else if(type.equalsIgnoreCase("log"))
            level = settings.getLogEventUploadInterval();
        else if(type.equalsIgnoreCase("instru") ||
                type.equalsIgnoreCase("instrumentation"))
            level = settings.getInstruEventUploadInterval();
        else if(type.equalsIgnoreCase("genappevent"))
            level = settings.getGenAppEventUploadInterval();
        else {
            // Custom types use the level from the custom events list; -1 means it was not found.
            level = findLevel(settings.getCustomEvents(), type);

            // Check if level for the custom event type is defined.
            // If not default it to GeneralAppEvent
            if(level <= -1)  {
                level = settings.getGenAppEventUploadInterval();
            }
        }
        return level;
    }

    /**
     * An entry must have exactly one colon to count. For "a:3,b:x", "a" gives 3, while "b" logs
     * the parse error and then keeps scanning later entries.
     */
    private int findLevel(String list, String type) {

        int level = -1;

        if (list == null || list.isEmpty() || type == null || type.isEmpty())
            return level;

        try {
            String[] events = list.split(",");
            for (String singleEvent : events) {
                String[] keyValuePair = singleEvent.split(":");
                if (keyValuePair.length == 2) {
                    String eventType = keyValuePair[0].trim();
                    if (eventType.equalsIgnoreCase(type.trim())) {
                        try {
                            level = Integer.valueOf(keyValuePair[1].trim());
                            break;
                        } catch (NumberFormatException nfe) {
                            DebugLog.warn(logTag, nfe.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.warn(logTag, e.getMessage());
        }

        return level;
    }
    /**
     * Creates new instance of JsonExtractor
     */
    public JsonExtractor newStore() {
        return new JsonExtractor();
    }

    /**
     * Creates new insance of PolicyConfig
     */
    public PolicyConfig  newSettings() {
        return new PolicyConfig();
    }

    /**
     * Creates a new instance of JSONObject
     */
    public JSONObject newJsonObject() {
        return new JSONObject();
    }
}
