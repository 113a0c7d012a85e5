package com.zenrivio.admediation;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.admediation.alarm.AlarmScheduler;
import com.zenrivio.admediation.analytics.revenue.FbAdRevenueScheduler;
import com.zenrivio.admediation.service.DiscoverDataSynchService;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.android.configurations.core.ConfigurationHolder;

import java.util.Set;

/**
 * The Ad Manager Class
 */
public class AdManager {
    private static boolean eulaAccepted = false;
    private static boolean initialized;
    private static String techSources;
    private static String newsSources;

    /**
     * Check whether the EULA has been accepted
     *
     * @return true if YES, and false otherwise
     */

    public static boolean isEulaAccepted() {
        // The stored setting, not the static field, is what gets read, so the state lasts across
        // restarts.
        return ConfigurationHolder.getPreferences().getBoolean("IS_EULA_ACCEPTED", false);
    }

    /**
     * Sets whether the EULA has been accepted
     *
     * @param eulaAccepted The eula accepted
     */

    public static void setEulaAccepted(boolean eulaAccepted) {
        ConfigurationHolder.getPreferences().putBoolean("IS_EULA_ACCEPTED",
                eulaAccepted);
        // The static copy is written here but not read by this class.
        com.zenrivio.admediation.AdManager.eulaAccepted = eulaAccepted;
    }

    /**
     * Gets newsSources
     *
     * @return newsSources
     */
    public static String getNewsSources() {
        return newsSources;
    }

    /**
     * Gets initialized
     *
     * @return initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Initializes the SDK
     */

    public static void initialize(Context context) {
        // Sources are saved and the sync started only after setInitialized(true) is called; alarms
        // and revenue sync get scheduled on every call.
        if (com.zenrivio.admediation.AdManager.isInitialized()) {
            saveSources(context);
            boolean isDiscoverDataSynchingRequired = ConfigurationHolder.getPreferences()
                    .getBoolean("IS_DISCOVER_DATA_SYNCHING_REQUIRED", true);
            // The sync needs a network; without one the flag stays set, so a later initialize
            // retries.
            if (isDiscoverDataSynchingRequired && AdUtils.isNetworkAvailable(context)) {
                // Start Discover data sync while the sync flag is set
                startDiscoverDataSync(context);
                // clear the flag once the sync was started
                ConfigurationHolder.getPreferences()
                        .putBoolean("IS_DISCOVER_DATA_SYNCHING_REQUIRED", false);
            }
        }
        AlarmScheduler scheduler = new AlarmScheduler();
        scheduler.scheduleAlarms(context);
        trackInitialization(context);
    }

    /**
     * Gets TechSources
     *
     * @return techSources
     */
    public static String getTechSources() {
        return techSources;
    }

    /**
     * Starts discover data sync
     *
     * @param context context
     */

    public static void startDiscoverDataSync(Context context) {
        Intent serviceIntent = new Intent(context, DiscoverDataSynchService.class);
        context.startService(serviceIntent);
    }

    /**
     * Sets initialized
     *
     * @param initialized initialized
     */

    public static void setInitialized(boolean initialized) {
        com.zenrivio.admediation.AdManager.initialized = initialized;
    }

    /**
     * Saves resource sources
     *
     * @param context context
     */

    private static void saveSources(Context context) {
        // Offline, the sources saved last time are kept as they are rather than being replaced.
        if (AdUtils.isNetworkAvailable(context)) {
            Set<String> newsSourceSet =
                    AdUtils.getSourceWeights(context, "newsAPI_sources").keySet();
            Set<String> techSourceSet =
                    AdUtils.getSourceWeights(context, "techNews_sources").keySet();
            // Only the source names, the keys of the weight maps, are kept; the weights are
            // dropped.
            saveSourceSet(newsSourceSet, "configured_news_sources");
            saveSourceSet(techSourceSet, "configured_tech_sources");
        }
    }

    /**
     * Saves source set
     *
     * @param sourceSet    source set
     * @param configurable configurable
     */

    private static void saveSourceSet(Set<String> sourceSet, String configurable) {
        ConfigurationHolder.getPreferences()
                .putStringSet(configurable, sourceSet);
    }

    /**
     * Schedules the Facebook ad revenue sync
     *
     * @param context context
     */
    private static void trackInitialization(Context context) {
        FbAdRevenueScheduler revenueScheduler = new FbAdRevenueScheduler();
        revenueScheduler.scheduleSync(context);
    }
}
