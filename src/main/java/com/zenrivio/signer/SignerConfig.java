package com.zenrivio.signer;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class SignerConfig {
	
	private final String config;
	private final JSONObject json;
	
	/**
	 * The header is taken from the raw text, not the stripped one, because stripComments removes
	 * every '#' line, the header included.
	 */
	public SignerConfig(String config) {
		this.config = stripComments(config);
		this.json = OverrideConfigLoader.parseJson(parseHeader(config)); 
	}
	
	public String getConfig() {
		return config;
	}
	
	/**
	 * Returns the text of the first line without its leading '#',
	 * or null if the config does not start with '#'.
	 */
	public final static String parseHeader(String config) {
		String header = null;
		if (!TextUtils.isEmpty(config)) {
			if (config.charAt(0) == '#') {
				// The header ends at the first newline; a single-line config uses everything after
				// the '#'.
				int pos = config.indexOf('\n');
				if (pos >= 1) {
					header = config.substring(1, pos).trim();
				} else {
					header = config.substring(1).trim();
				}
			}
		}
		return header;
	}
	
	/**
	 * Removes '#' comments from the config and trims it.
	 * 
	 * @param config raw config text
	 * @return the remaining config, or null if nothing is left
	 */
	public final static String stripComments(String config) {
		String stripped = null;
		if (!TextUtils.isEmpty(config)) {
			stripped = config.replaceAll("#.*$?m*", "").trim();
			// A config made only of comments and whitespace gives null, not an empty string.
			if(stripped.length() <= 0) {
				stripped = null;
			}
			Log.d("Signer", "build config to be used\n" + config);
		} else {
			Log.v("Signer", "override build config not found");
		}
		return stripped;
	}
}
