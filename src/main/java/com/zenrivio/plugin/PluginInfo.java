package com.zenrivio.plugin;

/**
 * Read-only description of a plugin's name and version.
 */
public interface PluginInfo {

	/**
	 * Returns the name of this plugin.
	 */
	public String getPluginName();

	/**
	 * Returns the version of this plugin.
	 */
	public String getPluginVersion();

	/**
	 * Returns the lowest app version this plugin needs.
	 */
	public String getRequiredVersion();
}
