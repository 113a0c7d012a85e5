/*
 * Reads override.txt from external storage through PgpVerifier and wraps the verified text, or
 * null on any failure, in a SignerConfig. parseJson returns null for null or malformed JSON.
 */
package com.zenrivio.signer;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

public class OverrideConfigLoader {

	public static final String overridePath = Environment
			.getExternalStorageDirectory() + "/override.txt";

	public final static JSONObject parseJson(String jsonText) {
		JSONObject json = null;
		if (jsonText != null) {
			try {
				json = new JSONObject(jsonText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public final static SignerConfig loadConfig() {
		PgpVerifier verifier = new PgpVerifier();
		verifier.setFilePath(overridePath);
		String config = verifier.verify();
		return new SignerConfig(config);
	}
}
