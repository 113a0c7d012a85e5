/*
 * Groups the string constants of the CSP plugin: the outer enum holds dotted high-level data keys,
 * and nested enums separate configuration keys, JSON field names, shared-preference names and
 * further high-level keys. Each constant exposes its text through the public final value field,
 * which callers read directly.
 */
package com.elmetor.analytics.plugin.csp.constants;

public enum CSPKeys {
    CSP_HIT_TIME("Event.Time"),
    CSP_APPLICATION_VERSION("Product.App_Version"),
    CSP_JSON_KEY_APP_TRACKER_ID("Application.TrackerId"),
    CSP_JSON_KEY_APP_BUNDLE_ID("Application.Package.Id"),
    CSP_JSON_KEY_APP_NAME("Application.Name"),
    CSP_JSON_KEY_SCREEN_SIZE("Application.ScreenResolution"),
    CSP_JSON_KEY_DEVICE_LOCALE("Product.Culture"),
    CSP_CONFIG_APPLICATION_DEBUG("Application.Debug");

    public final String value;

    CSPKeys(String key) {
        this.value = key;
    }
    
    public enum CspConfigurationKeys{
        DATA_INDEXES("dataIndexes"),
        GA_TRACKER_ID("trackerId"),
        EVENT_TYPE("eventType"),
        APPLICATION_ID("applicationId");
        public final String value;
        CspConfigurationKeys(String key){
            this.value = key;
        }
    }
    
    public enum CspJsonKeys{
        CSP_JSON_KEY_APPLICATION_ID("applicationID"),
        CSP_JSON_KEY_EVENT_TYPE("eventType"),
        CSP_JSON_KEY_EVENT_TIMESTAMP("timestamp"),
        CSP_JSON_KEY_EVENT_DATA("event_data"),
        CSP_JSON_KEY_EVENT("event"),
        CSP_JSON_KEY_TRACKER_DATA("trackerData"),
        CSP_KEY_EVENT_TYPE("genappevent");
        
        public final String value;
        CspJsonKeys(String key) {
            this.value = key;
        }
    }
    
    /**
     * SHARED_PREFERENCE_DB names the preference file; the other two are entry keys inside it, read
     * and written by ClientIDManager and GUIDClientID.
     */
    public enum SharedPreferenceKeys{
    	SHARED_PREFERENCE_DB("CSP_SINK_SHARED_PREF"),
        GUID_CLIENT_ID("GUID_CLIENT_ID"),
        CLIENT_ID("CLIENT_ID");
        public final String value;
        SharedPreferenceKeys(String value){
            this.value=value;
        }
    }
    
    /**
     * CLIENT_ID here is a data key, separate from the preference key of the same constant name
     * above.
     */
    public enum CSPHighLevelKeys{
        SESSION_ID("Application.SessionId"),
        CLIENT_ID("Application.ClientId"),
        DATA_SOURCE("Application.DataSource"),
        USERAGENT("Application.UserAgent");

        public final String value;
        CSPHighLevelKeys(String key) {
            this.value = key;
        }
    }
}
