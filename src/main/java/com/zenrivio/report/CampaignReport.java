/*
 * Produces at most one campaign report per installation. A static flag, mirrored into a private
 * preference, stops later calls from building another. The first successful call copies three
 * referrer values from branding storage into the first three string slots, freezes the report and
 * stores the flag.
 */
package com.zenrivio.report;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;

public class CampaignReport extends Report {
    /**
     * Caches the persisted flag in memory so repeat calls skip the preference read.
     */
    static boolean reported = false;

    public static synchronized Report create(Context context) {
        if (context == null || reported) {
            return null;
        }

        SharedPreferences preference = context.getSharedPreferences("CampaignReport", Context.MODE_PRIVATE);
        // Uses the in-memory value as the default when nothing is stored yet.
        reported = preference.getBoolean("campaignReported", reported);
        if (reported) {
            return null;
        }

        StorageManagerDelegate delegate = new StorageManagerDelegate(context);
        Storage storage = (Storage) delegate.getStorage("branding.referrer");
        // A missing key gives null, which the report stores as a null value.
        String source = storage.getString("utm_source", null);
        String medium = storage.getString("utm_medium", null);
        String name = storage.getString("campaign_name", null);

        Report report = new CampaignReport();
        report.putValue(Report.Keys.string_name1, source);
        report.putValue(Report.Keys.string_name2, medium);
        report.putValue(Report.Keys.string_name3, name);
        report.getValues();

        reported = true;
        // apply writes asynchronously; the in-memory flag already blocks repeats within this
        // process.
        preference.edit().putBoolean("campaignReported", reported).apply();

        return report;
    }
}
