/*
 * Holds the header fields of an event upload as strings and turns them into one JSON object with
 * lower-case, underscore-separated keys. Callers fill it through the setters in any order, and
 * toJson reads whatever values are set at that moment, so it should run after every wanted setter.
 * A field that is never set stays null.
 */
package com.zenrivio.csp.internal.base.reportevent;

import org.json.JSONException;
import org.json.JSONObject;

public class EventHeader {
	private String m_clientId;
	private String m_collectionLogSize;
	private String m_timestamp;
	private String m_deviceType;
	private String m_eventLogSize;
	private String m_deviceOs;
	private String m_appId;
	private String m_affid;
	private String m_culture;
	private String m_hwId;
	private String m_swId;
	private String m_eventUploadTime;

	public EventHeader() {
		return;
	}

	/**
	 * Method to convert Event header data to JSONObject
	 * 
	 * @return JSONObject, or null on error
	 */
	public JSONObject toJson() {
		/**
		 * EVENT HEADER
		 */
		JSONObject eventHeaderJsonObj = null;
		// A JSONException from any put discards the partly built object, so callers get either the
		// full header object or null, never a partial one.
		try {
			eventHeaderJsonObj = new JSONObject();
			// In org.json, put with a null value removes the key rather than writing a JSON null,
			// so header fields that were never set are simply absent from the output.
			eventHeaderJsonObj.put("clientid", this.m_clientId);
			eventHeaderJsonObj.put("collection_log_size", this.m_collectionLogSize);
			eventHeaderJsonObj.put("timestamp", this.m_timestamp);
			eventHeaderJsonObj.put("device_type", this.m_deviceType);
			eventHeaderJsonObj.put("event_log_size", this.m_eventLogSize);
			eventHeaderJsonObj.put("device_os", this.m_deviceOs);
			eventHeaderJsonObj.put("app_id", this.m_appId);
			eventHeaderJsonObj.put("affid", this.m_affid);
			eventHeaderJsonObj.put("culture", this.m_culture);
			eventHeaderJsonObj.put("hw_id", this.m_hwId);
			eventHeaderJsonObj.put("sw_id", this.m_swId);
			// The upload time goes out under the key csp_evtupl_time, which does not match the
			// field's name, so anything reading the header must use that key.
			eventHeaderJsonObj.put("csp_evtupl_time", this.m_eventUploadTime);
		} catch (final JSONException ignore) {
			eventHeaderJsonObj = null;
		}
		return eventHeaderJsonObj;
	}

	public void setClientId(final String clientId) {
		this.m_clientId = clientId;
	}

	public void setCollectionLogSize(final String collectionLogSize) {
		this.m_collectionLogSize = collectionLogSize;
	}

	public void setTimestamp(final String timestamp) {
		this.m_timestamp = timestamp;
	}

	public void setDeviceType(final String deviceType) {
		this.m_deviceType = deviceType;
	}

	public void setEventLogSize(final String eventLogSize) {
		this.m_eventLogSize = eventLogSize;
	}

	public void setDeviceOs(final String deviceOs) {
		this.m_deviceOs = deviceOs;
	}

	public void setAppId(final String appId) {
		this.m_appId = appId;
	}

	public void setAffid(final String affiliateId) {
		this.m_affid = affiliateId;
	}

	public void setCulture(final String culture) {
		this.m_culture = culture;
	}

	public void setHwId(final String hwId) {
		this.m_hwId = hwId;
	}

	public void setSwId(final String swId) {
		this.m_swId = swId;
	}

	public void setEventUploadTime(final String eventUploadTime) {
		this.m_eventUploadTime = eventUploadTime;
	}
}
