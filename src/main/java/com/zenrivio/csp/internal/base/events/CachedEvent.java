/*
 * Plain holder for one queued event: its routing context, a version string and the payload text,
 * which EventDatabase writes to the event cache table and reads back from it.
 */
package com.zenrivio.csp.internal.base.events;

public class CachedEvent {

    EventContext context;
    String version;
    String eventData;

    public EventContext getContext() {
        return context;
    }

    public void setContext(EventContext context) {
        this.context = context;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

}
