package com.zenrivio.dynamicbranding;

/**
 * Constants
 */
public final class BrandingConstants {
    public static final class Keys {
        /**
         * Key for the name of the storage that receives provision information
         */
        static final String provision_storage = "provision_storage";

        /**
         * Default name of the provision storage
         */
        static final String defaultStore = null;

        /**
         * Interval of background branding task
         */
        static final String retry_interval = "retry_interval";

        /**
         * Key to read the url from the legacy configuration
         */
        static final String url = "BRANDING_URL";

        /**
         * Key to read the resource url from the legacy configuration
         */
        static final String resource_url = "RESOURCE_LOADING_URL";

        /**
         * Key to read the force branding from config manager
         */
        static final String force_branding = "FORCE_BRANDING";
    }

    /**
     * State of transition
     */
    static final int BRANDING_REQUIRED = -2;

    static final int BRANDING_PROCESSING = -1;

    static final int BRANDING_SUCCESS = 0;

    /**
     * Referral property name
     */
    public static final String BRANDING_CAMPAIGN_NAME = "campaign_name";

    public static final String BRANDING_UTM_SOURCE = "utm_source";

    public static final String BRANDING_UTM_MEDIUM = "utm_medium";

    public static final String BRANDING_UTM_TERM = "utm_term";

    /**
     * Branding id value
     */
    public static final String BRANDING_ID = "bid";

    public static final String BRANDING_BRANDING_URL = "branding_url";

    public static final String BRANDING_PARTNER_KEY = "pk";

    public static final String BRANDING_PRODUCT_VERSION_NAME = "product_verName";

    public static final String BRANDING_CONTENT_VERSION = "content_version";

    public static final String BRANDING_DOWNLOAD_DIR = "download_dir";

    /**
     * Other branding definitions
     */
    public static final String DEFAULT_BRANDING_URL = "https://branding.vendor.example/branding";

    /**
     * Name of add-on storage for storing configuration information
     */
    public static final String config_storage = "cfg_storage";

    /**
     * Name of add-on storage for storing general information
     */
    public static final String gen_storage = "gen_storage";

    public static final String DEFAULT_BRANDING_DIR = "branding";

    /**
     * Interval of background branding task, in seconds
     */
    static final int RETRY_INTERVAL = 10 * 60 * 60;

    static final int MIN_RETRY_INTERVAL = 60 * 60;

    /**
     * Feature to detect which thread it is in
     */
    static final String Thread_detect = "Thread_detect";

    public static final String LOG_TAG = "DynamicBrandingManagerImpl";

    /**
     * Files storing backups of branding content
     */
    static final String CONFIG_BACKUP_FILE = "config_backup.txt";

    static final String PROVISION_BACKUP_FILE = "provision_backup.txt";

    static final String GENERAL_BACKUP_FILE = "general_backup.txt";

    /**
     * Files storing branding content
     */
    static final String CONFIG_INFO_FILE = "config_info.txt";

    static final String PROVISION_INFO_FILE = "provision_info.txt";

    static final String GENERAL_INFO_FILE = "general_info.txt";

    /**
     * Secondary branding
     */
    public static final String secondary_branding = "secondary_branding";

    public static final String secondary_url = "secondary_url";

    public static final String secondary_dir = "secondary_dir";

    public static final String secondary_version = "secondary_version";

    public static final String DEFAULT_RESOURCE_URL = "https://resources.vendor.example/resource";

    /**
     * Name of sub-directory in the application's files directory to save resources
     */
    public static final String DEFAULT_RESOURCE_DIR = "plugin";
}
