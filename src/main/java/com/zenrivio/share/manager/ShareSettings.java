package com.zenrivio.share.manager;

/**
 * Settings interface.
 */
public interface ShareSettings {
	/**
	 * Set key & value pair.
	 */
	public ShareSettings setParam(String key, String value);

	/**
	 * Get the key.
	 */
	public String getKey();

	/**
	 * Get the value.
	 */
	public String getValue();
}
