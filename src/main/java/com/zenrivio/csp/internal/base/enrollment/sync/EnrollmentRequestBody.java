/*
 * Carries the client id and nonce values of an enrollment request and serializes them as JSON
 * under client_id, next_nonce and prev_nonce. The getters turn null into an empty string, so all
 * three keys are written with string values.
 */
package com.zenrivio.csp.internal.base.enrollment.sync;

import com.zenrivio.debug.DebugLog;

import org.json.JSONObject;

public class EnrollmentRequestBody {
	private static final String TAG = EnrollmentRequestBody.class.getSimpleName();
	private String clientId;
	private String nextNonce;
	private String prevNonce;

	public String getClientId() {
		return clientId==null?"":clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getNextNonce() {
		return nextNonce==null?"":nextNonce;
	}

	public void setNextNonce(String nextNonce) {
		this.nextNonce = nextNonce;
	}

	public String getPrevNonce() {
		return prevNonce==null?"":prevNonce;
	}

	public void setPrevNonce(String prevNonce) {
		this.prevNonce = prevNonce;
	}

	/**
	 * If putting a value throws, the error is logged and an empty string is returned instead of
	 * partial JSON.
	 */
	public String toJson() {
		String jsonString = "";
		JSONObject jsonObj = createJsonObject();
		try {
			jsonObj.put("client_id", getClientId());
			jsonObj.put("next_nonce", getNextNonce());
			jsonObj.put("prev_nonce", getPrevNonce());
			jsonString = jsonObj.toString();
		} catch (Exception ex) {
			DebugLog.warn(TAG, "Exception in toJSON()" +ex.getMessage());
		}
		return jsonString;
	}

	/**
	 * Supplies the object that toJson fills. It is public and non-final, so a subclass can return
	 * a different JSONObject.
	 */
	public JSONObject createJsonObject() {
		return new JSONObject();
	}

}
