/*
 * Reads an event registration JSON string with JsonExtractor, keeping its event category, event id
 * and intent filter in fields; getIntentFilter returns an empty string when no filter was read.
 */
package com.zenrivio.csp.internal.base.events;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.debug.DebugLog;

public class IntentFilterParser {

    private static final String logTag = IntentFilterParser.class.getSimpleName();

    private String intentFilter;
    private String eventId;
    private String eventCategory;

    public String getIntentFilter() {
        return intentFilter == null ? "" : intentFilter;
    }

    /**
     * Returns false if loading or any extraction throws; fields assigned before the failure keep
     * their new values, and the rest keep their old ones.
     */
    public boolean parse(String eventReg) {
        boolean status = true;
        JsonExtractor reader = createReader();
        try {
            reader.load(eventReg, false);
            eventCategory = reader.extractString("eventcategory", true, false, false);
            eventId = reader.extractString("eventid", true, false, false);
            intentFilter = reader.extractString("intent_filter", false, false, false);
        } catch (Exception je) {
            DebugLog.error(logTag, "Exception in load :" + je.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * Overridable factory so a subclass can supply another reader.
     */
    protected JsonExtractor createReader() {
        return new JsonExtractor();
    }

}
