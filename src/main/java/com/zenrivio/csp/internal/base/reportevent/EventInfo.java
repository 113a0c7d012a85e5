/*
 * Holds one reporting event: header fields such as application id, type, timestamp and source id,
 * plus an EventDataSerializer payload. load fills the fields from a JSON string, rejects the event
 * on an invalid application id, a source id longer than 64 characters, or a missing timestamp on
 * any type but genappevent, and trims the payload by type. computeActiveKeys then picks the
 * payload field set and lists the header keys that hold non-empty values, and toJson writes only
 * those keys, or every key while no list exists. Events are built by load or by the setters, then
 * computeActiveKeys, then toJson.
 */
package com.zenrivio.csp.internal.base.reportevent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.csp.internal.base.dbupgrade.CspClock;
import com.zenrivio.csp.internal.base.dbupgrade.DbUpgrader;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.debug.DebugLog;

public class EventInfo {
    /**
     * <b>All fields for EventInfo</b> Applicationid<br>
     * Eventtype<br>
     * Timestamp<br>
     * Userid<br>
     * Profileid<br>
     * Profileuid<br>
     * Groupid<br>
     * Eventseverity<br>
     * Eventsource<br>
     * Category<br>
     * Processid<br>
     * Eventid<br>
     * Event_data
     */
    private static final String CLASS_NAME = "CspEventInfoSerializer";
    // @formatter:off
    public final static ArrayList<String> allowedEventKeys = new ArrayList<String>(Arrays.asList("applicationid",
            "eventtype", "timestamp", "userid", "emailid", "profileid", "profileuid", "groupid", "eventseverity",
            "eventsource", "category", "processid", "eventid", "event_data", "sourceid", "channelid", "csp_evtcr_time"));
    // @formatter:on

    // @formatter:off
    public final static ArrayList<String> eventTypes = new ArrayList<String>(Arrays.asList("log",
            "warning", "exception", "genappevent", "instrumentation", "instru"));
    // @formatter:on

    private String uuid;
    /**
     * Never filled by load; only setRowId sets it.
     */
    private String rowId;
    private String appId;
    private String emailId;
    private String eventType;
    private String timestamp;
    private String userId;
    private String profileId;
    private String profileUid;
    private String groupId;
    private String eventSeverity;
    private String eventSource;
    private String category;
    private String processId;
    private String eventId;
    /**
     * Replaced with a new instance on each successful pass of load; computeActiveKeys calls
     * setIncludeFields on it for instrumentation and log types, so it must be set before that
     * call.
     */
    private EventDataSerializer eventData;
    /**
     * Stays null until computeActiveKeys runs; while it is null or empty, toJson writes every
     * header key.
     */
    private ArrayList<String> activeKeys;
    private String sourceId;
    private String channelId;
    /**
     * Set by load from the local clock in seconds, never from the input JSON, even though
     * csp_evtcr_time is an allowed input key.
     */
    private String evtcrTime;

    public EventInfo() {
    }

    /**
     * Load used by EventDetailSerializer.isValidJson
     * 
     * @param eventJson EventInfo in json format
     * @return true if EventInfo loaded successfully
     */
    public boolean load(String eventJson) {

        JsonExtractor pJson = new JsonExtractor();
        try {
            // Any exception thrown here or in a later step ends in the catch at the bottom and a
            // false result, with the fields set so far left in place.
            pJson.load(eventJson, false);

            // The application id is read first, so an invalid one stops the load before any other
            // field changes and leaves older values from a previous load untouched.
            this.appId = pJson.extractString("applicationid", true, false, false);
            if (!DbUpgrader.isValidValue(this.appId)) {
                DebugLog.error(CLASS_NAME, "app id is invalid");
                return false; // return false means error case
            }

            // If this yields null, the toLowerCase call below throws and the catch turns the load
            // into false.
            this.eventType = pJson.extractString("eventtype", true, false, false);

            // An empty source id does not reject the event,
            // it is replaced by the string "NULL"
            this.sourceId = pJson.removeString("sourceid");
            if (this.sourceId == null || this.sourceId.isEmpty()) {
                DebugLog.error(CLASS_NAME, "source id is empty or null, manually adding NULL string");
                this.sourceId = "NULL";
            } else if (this.sourceId.length() > 64) {
                DebugLog.error(CLASS_NAME, "source id is invalid");
                return false; // return false means error case
            }
            // The channel id is stored without any check and may stay null.
            this.channelId = pJson.removeString("channelid");

            // Only recognised types are lowercased, so "LOG" becomes "log" while "Custom" stays as
            // it is; this matters because the type checks below and in computeActiveKeys compare
            // case-sensitively.
            if (this.eventTypes.contains(this.eventType.toLowerCase())) {
                this.eventType = this.eventType.toLowerCase();
            }

            this.emailId = pJson.removeString("emailid");
            this.groupId = pJson.removeString("groupid");
            this.profileId = pJson.removeString("profileid");
            this.profileUid = pJson.removeString("profileuid");
            this.timestamp = pJson.removeString("timestamp");

            // A missing or empty timestamp rejects every type except genappevent, which is matched
            // ignoring case; this return writes no log line.
            if (!this.eventType.equalsIgnoreCase("genappevent")
                    && (null == this.timestamp || this.timestamp.isEmpty())) {
                return false;
            }

            // The creation time is taken at load time, so reloading the same JSON gives a new
            // value.
            this.evtcrTime = String.valueOf(CspClock.getCurrentUnixSeconds());
            this.userId = pJson.removeString("userid");
            this.category = pJson.removeString("category");
            this.eventId = pJson.removeString("eventid");
            this.eventSeverity = pJson.removeString("eventseverity");
            this.eventSource = pJson.removeString("eventsource");
            this.processId = pJson.removeString("processid");

            String eventDataString = pJson.extractString("event_data", false, false, false);
            this.eventData = new EventDataSerializer();
            this.eventData.load(eventDataString);

            // A recognised type other than genappevent, such as "warning", takes clearExtraFields;
            // genappevent in any case and any unrecognised type, such as "custom", take
            // removeStandardFields.
            if (!this.eventType.equalsIgnoreCase("genappevent")
                    && (this.eventTypes.contains(this.eventType))) {
                this.eventData.clearExtraFields();
            } else {
                this.eventData.removeStandardFields();
            }

        } catch (Exception e) {
            // Any runtime failure, including a null pointer from a missing field, is logged and
            // reported as an invalid event.
            DebugLog.error(CLASS_NAME, "Exception in load :" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Method to convert EventInfo data to JSONObject
     * 
     * @return JSONObject
     */
    public JSONObject toJson() {
        JSONObject eventinfojson = new JSONObject();

        try {
            // The list exists only after computeActiveKeys, and it holds only keys whose values
            // were non-empty at that time.
            if (this.activeKeys != null && !this.activeKeys.isEmpty()) {
                /**
                 * Only use the necessary keys
                 */
                if (this.activeKeys.contains("applicationid")) {
                    eventinfojson.put("applicationid", this.appId);
                }
                if (this.activeKeys.contains("eventtype")) {
                    eventinfojson.put("eventtype", this.eventType);
                }
                if (this.activeKeys.contains("timestamp")) {
                    eventinfojson.put("timestamp", this.timestamp);
                }
                if (this.activeKeys.contains("userid")) {
                    eventinfojson.put("userid", this.userId);
                }
                if (this.activeKeys.contains("emailid")) {
                    eventinfojson.put("emailid", this.emailId);
                }
                if (this.activeKeys.contains("profileid")) {
                    eventinfojson.put("profileid", this.profileId);
                }
                if (this.activeKeys.contains("profileuid")) {
                    eventinfojson.put("profileuid", this.profileUid);
                }
                if (this.activeKeys.contains("groupid")) {
                    eventinfojson.put("groupid", this.groupId);
                }
                if (this.activeKeys.contains("eventseverity")) {
                    eventinfojson.put("eventseverity", this.eventSeverity);
                }
                if (this.activeKeys.contains("eventsource")) {
                    eventinfojson.put("eventsource", this.eventSource);
                }
                if (this.activeKeys.contains("category")) {
                    eventinfojson.put("category", this.category);
                }
                if (this.activeKeys.contains("processid")) {
                    eventinfojson.put("processid", this.processId);
                }
                if (this.activeKeys.contains("eventid")) {
                    eventinfojson.put("eventid", this.eventId);
                }
                if (this.activeKeys.contains("sourceid")) {
                    eventinfojson.put("sourceid", this.sourceId);
                }
                if (this.activeKeys.contains("channelid")) {
                    eventinfojson.put("channelid", this.channelId);
                }
                if (this.activeKeys.contains("csp_evtcr_time")) {
                    eventinfojson.put("csp_evtcr_time", this.evtcrTime);
                }
                // event_data never appears in activeKeys, so the payload is written whenever it is
                // set, whichever branch runs.
                if (eventData != null) {
                    eventinfojson.put("event_data", eventData.toJson());
                }
            } else {
                /**
                 * Use all the keys
                 */
                eventinfojson.put("applicationid", this.appId);
                eventinfojson.put("eventtype", this.eventType);
                eventinfojson.put("timestamp", this.timestamp);
                eventinfojson.put("userid", this.userId);
                eventinfojson.put("emailid", this.emailId);
                eventinfojson.put("profileid", this.profileId);
                eventinfojson.put("profileuid", this.profileUid);
                eventinfojson.put("groupid", this.groupId);
                eventinfojson.put("eventseverity", this.eventSeverity);
                eventinfojson.put("eventsource", this.eventSource);
                eventinfojson.put("category", this.category);
                eventinfojson.put("processid", this.processId);
                eventinfojson.put("eventid", this.eventId);
                eventinfojson.put("sourceid", this.sourceId);
                eventinfojson.put("channelid", this.channelId);
                eventinfojson.put("csp_evtcr_time", this.evtcrTime);
                if (eventData != null) {
                    eventinfojson.put("event_data", eventData.toJson());
                }
            }
        } catch (JSONException e) {
            // On a JSON error the method returns null rather than a partial object, so callers
            // must check the result.
            DebugLog.error(CLASS_NAME, "Json toJson exception - " + e.getMessage());
            eventinfojson = null;
        }

        return eventinfojson;
    }

    /**
     * Compute Keys required for report event based on event type
     */
    public void computeActiveKeys() {
        // Rebuilt from scratch on each call, so values changed through setters after an earlier
        // call are picked up by calling it again.
        this.activeKeys = new ArrayList<String>();

        ArrayList<String> standardFields = EventDataSerializer.STANDARD_FIELDS;
        ArrayList<String> legacyFields = EventDataSerializer.LEGACY_FIELDS;

        /**
         * Use standard fields
         */
        if (this.eventType.compareTo("instru") == 0 || this.eventType.compareTo("instrumentation") == 0) {
            // compareTo is exact and case-sensitive, so only the lowercase forms match here; a
            // null type or, for these types, a null payload throws.
            eventData.setIncludeFields(standardFields);
        }

        /**
         * Use legacy fields
         */
        if (this.eventType.compareTo("exception") == 0 || this.eventType.compareTo("log") == 0
                || this.eventType.compareTo("warning") == 0) {
            // genappevent and unrecognised types match neither branch and leave the payload's
            // include fields as they were.
            eventData.setIncludeFields(legacyFields);
        }

        /**
         * Prepare list of keys
         */
        if (null != this.timestamp && !this.timestamp.isEmpty()) {
            // Each key joins the list only when its value is non-null and non-empty; for example,
            // an event loaded without userid gets no userid key, and toJson then omits it.
            this.activeKeys.add("timestamp");
        }
        if (null != this.appId && !this.appId.isEmpty()) {
            this.activeKeys.add("applicationid");
        }
        if (null != this.eventType && !this.eventType.isEmpty()) {
            this.activeKeys.add("eventtype");
        }

        if (null != this.userId && !this.userId.isEmpty()) {
            this.activeKeys.add("userid");
        }
        if (null != this.emailId && !this.emailId.isEmpty()) {
            this.activeKeys.add("emailid");
        }

        if (null != this.profileId && !this.profileId.isEmpty()) {
            this.activeKeys.add("profileid");
        }
        if (null != this.profileUid && !this.profileUid.isEmpty()) {
            this.activeKeys.add("profileuid");
        }
        if (null != this.groupId && !this.groupId.isEmpty()) {
            this.activeKeys.add("groupid");
        }
        if (null != this.eventSeverity && !this.eventSeverity.isEmpty()) {
            this.activeKeys.add("eventseverity");
        }
        if (null != this.eventSource && !this.eventSource.isEmpty()) {
            this.activeKeys.add("eventsource");
        }
        if (null != this.category && !this.category.isEmpty()) {
            this.activeKeys.add("category");
        }
        if (null != this.processId && !this.processId.isEmpty()) {
            this.activeKeys.add("processid");
        }
        if (null != this.eventId && !this.eventId.isEmpty()) {
            this.activeKeys.add("eventid");
        }
        if (null != this.sourceId && !this.sourceId.isEmpty()) {
            // After load this key is always present, since load replaces an empty source id with
            // the string "NULL".
            this.activeKeys.add("sourceid");
        }
        if (null != this.channelId && !this.channelId.isEmpty()) {
            this.activeKeys.add("channelid");
        }
        if (null != this.evtcrTime && !this.evtcrTime.isEmpty()) {
            // After load this key is always present, because load always sets the creation time.
            this.activeKeys.add("csp_evtcr_time");
        }
    }

    /**
     * Getter method to access uuid
     *
     * @return uuid
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * Getter method to access Application id
     *
     * @return Application Id
     */
    public String getAppId() {
        return this.appId;
    }

    /**
     * Getter method to access Event type
     *
     * @return Event Type
     */
    public String getEventType() {
        return this.eventType;
    }

    /**
     * Getter method to access Source ID
     *
     * @return source id
     */
    public String getSourceId() {
        return this.sourceId;
    }

    /**
     * Getter method to access User Data
     *
     * @return instance of EventDataSerializer
     */
    public EventDataSerializer getEventData() {
        return this.eventData;
    }

    /**
     * The setters store values as given, with none of the checks that load applies; EventReporter
     * builds its rejection event through them.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setEventSource(String eventSource) {
        this.eventSource = eventSource;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setEvtcrTime(final String evtcrTime) {
        this.evtcrTime = evtcrTime;
    }

    public void setEventData(EventDataSerializer eventData) {
        this.eventData = eventData;
    }

    /** The row of tb_events the event was read from, by which it is deleted once uploaded. */
    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }
}
