/*
 * Identifies an event by app id, event id and category; EventDatabase.createKey joins the three in
 * lowercase to form the key used for registration lookup and matching.
 */
package com.zenrivio.csp.internal.base.events;

public class EventContext {
    String appId;
    String eventId;
    String category;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEventId(){
        return eventId;
    }
    public void setEventId(String eventId){ this.eventId = eventId; }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

}
