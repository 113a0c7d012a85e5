/*
 * Request body that ContextEnroller sends: an enrollment record, a map of user-info key types and
 * a map of per-app payloads. They are rendered as one JSON object under enroll_request, key_types
 * and apps.
 */
package com.zenrivio.csp.internal.base.enrollment.upload;

import org.json.JSONObject;

import com.zenrivio.debug.DebugLog;

public class ContextEnrollRequest {
	
	private EnrollmentInfo enrollRequest;
	private JsonStringMap keyTypes;
	private JsonArrayMap apps;
	
	
	/**
	 * The getters never return null. An unset field yields a new empty object that is not stored,
	 * so changes made to it are lost.
	 */
	public EnrollmentInfo getEnrollRequest() {
		if(enrollRequest == null)
		return new EnrollmentInfo();
		
		return enrollRequest;
	}
	
	public void setEnrollRequest(EnrollmentInfo enrollRequest) {
		this.enrollRequest = enrollRequest;
	}
	public JsonStringMap getKeyTypes() {
		if(keyTypes == null)
			return new JsonStringMap();
		
		return keyTypes;
	}
	public void setKeyTypes(JsonStringMap keyTypes) {
		this.keyTypes = keyTypes;
	}
	public JsonArrayMap getApps() {
		if(apps == null)
			return new JsonArrayMap();
		
		return apps;
	}
	public void setApps(JsonArrayMap apps) {
		this.apps = apps;
	}
	
	/**
	 * Returns the empty string if any serializing step throws.
	 */
	public String toJson() {
		String strRet = "";
		try {
			JSONObject json = new JSONObject();
			json.put("enroll_request", getEnrollRequest().toJson());
			json.put("key_types", getKeyTypes().toJson());
			json.put("apps", getApps().toJson());
			strRet = json.toString();
		}
		catch(Exception exc) {
			DebugLog.error("CspContextEnrollRequest", "Exception in toJSON" + exc.getMessage());
		}
		return strRet;
	}
	
}
