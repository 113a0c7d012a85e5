package com.zenrivio.csp.internal.base.reportevent;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrivio.debug.DebugLog;

/**
 * Normalizes a raw event JSON and loads it into one EventInfo, which prepareEventInfo then trims
 * to the keys that carry a value.
 */
public class EventDetailSerializer {
	private final static String CLASS_NAME = "CspEventDetailSerializer";
	private EventInfo m_eventInfo;

	/**
	 * Default constructor to initialize the Event Info data member
	 **/
	public EventDetailSerializer() {
		this.m_eventInfo = new EventInfo();
	}

	/**
	 * Constructor using the given EventInfo object.
	 * 
	 * @param event
	 *            EventInfo object
	 **/
	public EventDetailSerializer(final EventInfo event) {
		this.m_eventInfo = event;
	}

	/**
	 * Get method to receive event Info object
	 * 
	 * @return EventInfo
	 **/
	public EventInfo getEventInfo() {
		return this.m_eventInfo;
	}

	/**
	 * This method accepts the json and do the following things 1. Converts the Keys to lowers case that are mentioned in
	 * allowedEventKeys 2. Creates the event JSON with allowed keys and event_data
	 * 
	 * @param eventJson
	 *            event json
	 * @return String modified json string, or null
	 * 
	 * @see EventInfo#allowedEventKeys for allowed keys
	 **/
	private String filterEventJson(final String eventJson) {
		// Stays null unless the wrapper parses and holds an "event" string, so isValidJson then
		// hands null to EventInfo.load.
		String filteredEventJson = null;
		String eventStr = null;
		String eventDataStr = null;
		try {
			/**
			 * parse event json
			 */
			final JSONObject jsonObj = new JSONObject(eventJson);
			eventStr = jsonObj.getString("event");
		} catch (final Exception ignore) {
			// nothing to do
		}

		if (null != eventStr) {
			/**
			 * Create the event object
			 */
			final JSONObject eventObj = new JSONObject();
			JSONObject pJson = null;
			try {
				// If the inner event fails to parse, pJson stays null; the key loop and the
				// event_data read below then throw and are caught, leaving an object with only an
				// empty event_data.
				pJson = new JSONObject(eventStr);
			} catch (final Exception ignore) {
				// nothing to do
			}
			/**
			 * Lower case other allowed keys
			 */
			try {
				final Iterator<String> iter = pJson.keys();
				while (iter.hasNext()) {
					final String key = iter.next();
					// Keys are matched case-insensitively against allowedEventKeys and written in
					// lower case; unknown keys keep their spelling, so "EventType" and "eventtype"
					// both land on "eventtype" and the later one wins.
					if (EventInfo.allowedEventKeys.contains(key.toLowerCase())) {
						eventObj.put(key.toLowerCase(), pJson.get(key));
					} else {
						eventObj.put(key, pJson.get(key));
					}
				}
			} catch (final Exception ignore) {
				// nothing to do
			}
			/**
			 * Read the event data and lower case its standard keys
			 */
			try {
				eventDataStr = pJson.getString("event_data");
			} catch (final Exception ignore) {
				eventDataStr = null;
			}
			if (null == eventDataStr) {
				// An empty string makes the parse below throw, so a missing event_data ends up as
				// an empty object rather than being dropped.
				eventDataStr = "";
			}
			final JSONObject finalEventDataObj = new JSONObject();
			try {
				final JSONObject eventDataObj = new JSONObject(eventDataStr);
				final Iterator<String> eventdata_iter = eventDataObj.keys();
				while (eventdata_iter.hasNext()) {
					final String key = eventdata_iter.next();
					if (EventDataSerializer.STANDARD_FIELDS.contains(key.toLowerCase())) {
						finalEventDataObj.put(key.toLowerCase(), eventDataObj.get(key));
					} else {
						finalEventDataObj.put(key, eventDataObj.get(key));
					}
				}
			} catch (final Exception ignore) {
				// keep the keys copied so far
			}
			/**
			 * Prepare event header with event data
			 */
			try {
				// Always replaces event_data with the normalized object, overwriting the raw
				// string copied in the key loop.
				eventObj.put("event_data", finalEventDataObj);
				filteredEventJson = eventObj.toString();
			} catch (final JSONException ignore) {
				// ignore
			}
		}
		return filteredEventJson;
	}

	/**
	 * The method loads json into Event Object model
	 * 
	 * @param schemaJson
	 *            Json input
	 * 
	 * @return boolean true if the json is valid
	 **/
	public boolean isValidJson(final String schemaJson) {
		// prepare events
		final String jsonObj = filterEventJson(schemaJson);
		// check valid json
		if (!this.m_eventInfo.load(jsonObj)) {
			DebugLog.error(CLASS_NAME, "The json passed to reporting event is invalid");
			return false;
		}
		return true;
	}

	/**
	 * Prepares EventInfo object with allowed keys only
	 **/
	public void prepareEventInfo() {
		this.m_eventInfo.computeActiveKeys();
	}
}
