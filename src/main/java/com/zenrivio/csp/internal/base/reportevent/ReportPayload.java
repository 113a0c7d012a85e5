/*
 * Both parts start as null and are set independently, and toJson includes only the parts that are
 * set, so a fresh payload serialises to an empty object.
 */
package com.zenrivio.csp.internal.base.reportevent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReportPayload holds the header and events, and provides method to generate JSONObject
 * payload.
 *
 */

public class ReportPayload
{
    private EventHeader header;
    /**
     * Held by reference: setEvents stores the caller's list and getEvents returns that same list,
     * so changes on either side show up in the next toJson.
     */
    private ArrayList<EventInfo> events;

    public ReportPayload()
    {
        header = null;
        events = null;
    }

    /**
     * Returns null, not a partial object, if any JSONException occurs while building; an empty
     * event list yields "event_list": [].
     */
    public JSONObject toJson()
    {
        JSONObject reportObject = null;
        try
        {
            reportObject = new JSONObject();
            if (null != header)
                reportObject.put("header", header.toJson());

            if (null != events)
            {
                JSONArray eventArray = new JSONArray();
                for (EventInfo eventInfo : events)
                {
                    // Each event adds its own toJson object, in list order.
                    eventArray.put(eventInfo.toJson());
                }
                reportObject.put("event_list", eventArray);
            }

        } catch (JSONException e)
        {
            reportObject = null;
        }
        return reportObject;
    }

    public void setHeader(EventHeader header)
    {
        this.header = header;
    }

    public void setEvents(ArrayList<EventInfo> events)
    {
        this.events = events;
    }

    public ArrayList<EventInfo> getEvents()
    {
        return this.events;
    }
}
