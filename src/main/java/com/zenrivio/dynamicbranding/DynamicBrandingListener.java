package com.zenrivio.dynamicbranding;

import java.util.Map;

import org.json.JSONObject;

/**
 * Listener to branding event
 */
public interface DynamicBrandingListener {
    /**
     * Reported after branding id is changed
     *
     * @param brandingId New branding id
     */
    void onBrandingIdChanged(String brandingId);

    /**
     * Reported when the settings have changed
     *
     * @param values A map contains the settings
     */
    void onSettingsChanged(Map<String, String> values);

    /**
     * Reported when the extras have changed
     *
     * @param values A map contains the extras
     */
    void onExtrasChanged(Map<String, Object> values);

    /**
     * Reported when configuration is received
     * @param json Configuration
     * @param backup Backup of the replaced values
     */
    void onConfigurationReceived(JSONObject json, JSONObject backup);

    /**
     * Reported when provision information is received
     * @param json Provision information
     * @param backup Backup of the replaced values
     */
    void onProvisionReceived(JSONObject json, JSONObject backup);

    /**
     * Reported when branding content is loaded
     * @param brandingDir Branding directory
     */
    void onBrandingDirectoryLoaded(String brandingDir);

    /**
     * Reported when general information is received
     * @param json General information
     * @param backup Backup of the replaced values
     */
    void onGeneralInfoReceived(JSONObject json, JSONObject backup);

    /**
     * Reported when branding directory has changed
     */
    void onBrandingDirectoryChanged(String brandingDir);

    /**
     * Reported when the settings have been updated
     *
     * @param values A map contains the settings
     */
    void onSettingsUpdated(Map<String, String> values);

    /**
     * Reported when the extras have been updated
     *
     * @param values A map contains the extras
     */
    void onExtrasUpdated(Map<String, Object> values);

    /**
     * Asked for extra request headers and parameters of the install-config and product-branding
     * downloads.
     */
    void addInstallConfigHeaders(Map<String, String> headers);

    void addInstallConfigParams(Map<String, Object> params);

    void addProductBrandingHeaders(Map<String, String> headers);

    void addProductBrandingParams(Map<String, Object> params);

    /**
     * Reported when the install-config download names a branding id
     */
    void onBrandingIdReceived(String brandingId);

    /**
     * Reported when the install-config content is downloaded into the directory
     */
    void onInstallConfigDownloaded(String brandingDir);

    /**
     * Reported when the product-branding content is downloaded into the directory
     */
    void onProductBrandingDownloaded(String brandingDir);
}
