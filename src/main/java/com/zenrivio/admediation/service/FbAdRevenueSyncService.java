/*
 * Runs a background thread on each start that loads an encrypted revenue sheet, decrypts it, and
 * stores, for each store region, a map from app name to revenue. The sheet is downloaded first
 * from the configured storage URL. If no stream comes back and revenue was stored before, it stops
 * there; otherwise it falls back to the bundled asset, which goes through the same decryption.
 * After a full parse, a preference flag and a modified time record that data exists. Each region's
 * map is kept in its own private file through AdUtils.saveObject.
 */
package com.zenrivio.admediation.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.elmetor.analytics.framework.exception.InitializationException;
import com.zenrivio.admediation.crypto.ConfigDecryptor;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.HttpDownloader;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.PreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class FbAdRevenueSyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Download and file I/O happen in syncRevenueData, so it runs on its own thread rather
        // than the main thread.
        startSyncThread();

        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    public void syncRevenueData(Context context) {
        InputStream revenueDataStream = openRemoteRevenueSheet();
        if (revenueDataStream  == null) {
            PreferenceStore configManager = ConfigurationHolder.getPreferences();
            // The flag is set only after a full parse, so data stored earlier is preferred over
            // the bundled asset when the download fails.
            boolean isRevenueDataAvailabale = configManager.getBoolean("REVENUE_DATA_AVAILABLE_IN_PREFERENCES", false);
            if (isRevenueDataAvailabale)
                return;

            revenueDataStream = openFallbackRevenueSheet();
        }

        if (revenueDataStream != null) {
            parseRevenueStream(context, revenueDataStream);
        }
    }

    public InputStream openRemoteRevenueSheet() {
        String storeUrl = ConfigurationHolder.getRepository().getString("storage_url");
        // The path is appended directly, so storage_url must end with a separator.
        storeUrl += "revenue/facebook_RevenueSheet.z";
        return getRemoteFetcher().download(storeUrl);
    }

    private void startSyncThread() {
        Thread th = new Thread() {
            @Override
            public void run() {
                syncRevenueData(FbAdRevenueSyncService.this);
            }
        };
        th.start();
    }

    public void parseRevenueStream(Context context, InputStream stream) {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader revenueDataBufReader = createReader(stream);
            String line;

            // readLine strips line endings, so lines are joined with no separator; the line breaks
            // that decodeRevenueLines splits on come from the decrypted text.
            while ((line = revenueDataBufReader.readLine()) != null) {
                builder.append(line);
            }

            String[] revenueEntries = decodeRevenueLines(builder);

            for (int i = 0; i < revenueEntries.length; i++)
                saveRevenueRecord(context, revenueEntries[i]);

            PreferenceStore configManager = ConfigurationHolder.getPreferences();
            // Set only after every record is saved. An IOException or InitializationException is
            // swallowed and leaves both the flag and the time unchanged, so records saved before
            // the failure stay stored.
            configManager.putBoolean("REVENUE_DATA_AVAILABLE_IN_PREFERENCES", true);
            OfferConfigStore revenuePrefs = getRevenuePrefs();
            revenuePrefs.setAdRevenueModifiedTime(System.currentTimeMillis());
        } catch (IOException | InitializationException e) {
        } finally {
            try {
                // The stream is closed here on every path; the reader that wraps it is not closed
                // separately.
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    public String[] decodeRevenueLines(StringBuilder builder) throws InitializationException {
        String revenueData = new ConfigDecryptor().decrypt(builder.toString());
        // Both \n and \r\n count as line breaks.
        return revenueData.split("\\r?\\n");
    }

    public void saveRevenueRecord(Context context, String record) {
        String[] arr;

        // Splits on single whitespace characters. For example, "US MyApp 12 $3.50" gives region
        // "US", app "MyApp" and revenue "3.50"; middle fields are ignored, and the last field
        // always supplies the revenue.
        arr = record.split("\\s");
        if (arr != null && arr.length > 1) {
            String storeRegion = arr[0];
            // A record with a single field is skipped by the length check above.
            String appName = arr[1];
            int i = arr.length;
            String revenue = arr[i - 1].replace("$", "");

            HashMap<String, String> fbAdsRevenue;
            String key = "FB_ADS_REVENUE_FOR_" + storeRegion;
            // Load, update and save happen once per record, so records for the same region add up,
            // and a later record for the same app replaces the earlier one. If loading returns
            // null, a new map is started.
            fbAdsRevenue = (HashMap<String, String>) AdUtils.loadObject(context, key);
            if (fbAdsRevenue == null) {
                fbAdsRevenue = new HashMap();
            }

            fbAdsRevenue.put(appName, revenue);

            AdUtils.saveObject(context, fbAdsRevenue, key);
        }
    }

    private BufferedReader createReader(InputStream stream) throws UnsupportedEncodingException {
        InputStreamReader inputStreamReader = createUtf8Reader(stream);
        return new BufferedReader(inputStreamReader);
    }

    private InputStreamReader createUtf8Reader(InputStream stream) throws UnsupportedEncodingException {
        return new InputStreamReader(stream, "UTF-8");
    }

    public InputStream openFallbackRevenueSheet() {
        String assetFileName = "FBAdRevenueList.csv";
        try {
            // Returns null when the asset cannot be opened, and syncRevenueData then does nothing.
            return openAsset(assetFileName);
        } catch (IOException e) {
        }
        return null;
    }

    public InputStream openAsset(String filePath) throws IOException {
        return getContext().getAssets().open(filePath);
    }

    public Context getContext() {
        return this;
    }

    private OfferConfigStore getRevenuePrefs() {
        return new OfferConfigStore(getContext());
    }

    private HttpDownloader getRemoteFetcher() {
        return new HttpDownloader();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
