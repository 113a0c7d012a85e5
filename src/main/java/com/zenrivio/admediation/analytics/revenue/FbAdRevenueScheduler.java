/*
 * Starts FbAdRevenueSyncService when the stored ad-revenue modified time is 0 or older than the
 * configured interval. scheduleSync must be called first, because it stores the Context that
 * startSyncService and getTimestampStore use.
 */
package com.zenrivio.admediation.analytics.revenue;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.service.FbAdRevenueSyncService;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.ConfigRepository;

public class FbAdRevenueScheduler {

    private Context context;
    // used when the configured interval cannot be parsed
    private long defaultIntervalMs = 30L * 24 * 60 * 60 * 1000;

    public void scheduleSync(Context context) {

        this.context = context;
        long lastModified = getTimestampStore().getAdRevenueModifiedTime();

        long now = now();

        // With lastModified 1,000, now 5,000 and an interval of 3,000, the gap is 4,000 and 4,000
        // >= 3,000, so the service starts; a stored time of 0 starts it without checking the
        // interval.
        if (lastModified == 0 || isIntervalElapsed(lastModified, now)) {
            startSyncService();
        }
    }

    public void startSyncService() {
        Intent intent = new Intent(context, FbAdRevenueSyncService.class);
        context.startService(intent);
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public boolean isIntervalElapsed(long lastModified, long now) {
        String interval = getIntervalSetting();

        long configuredInterval = defaultIntervalMs;

        try {
            // Null or non-numeric text makes parseLong throw, which leaves the default in place;
            // the setting is read as milliseconds.
            configuredInterval = Long.parseLong(interval);
        } catch (NumberFormatException ex) {
        }

        return (now - lastModified) >= configuredInterval;
    }

    public OfferConfigStore getTimestampStore() {
        return new OfferConfigStore(context);
    }

    public String getIntervalSetting() {
        String KEY_FB_AD_REVENUE_INTERVAL = "fb_ad_revenue_file_download_interval";

        return getConfig().getString(KEY_FB_AD_REVENUE_INTERVAL);
    }

    private ConfigRepository getConfig() {
        return ConfigurationHolder.getRepository();
    }
}
