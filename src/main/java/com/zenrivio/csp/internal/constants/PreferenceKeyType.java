/*
 * Lists preference keys, and toString returns the stored key string so that an entry can be used
 * directly as the key.
 */
package com.zenrivio.csp.internal.constants;

/**
 * Enum for all supported preference keys
 */
public enum PreferenceKeyType {
	KEY_SDK_VERSION("SDKVersion");	
	
	String preferenceKey;
	
	private PreferenceKeyType(String preferenceKey) {
		this.preferenceKey = preferenceKey;
	}
	
	public String toString(){
        return preferenceKey;
    }
}
