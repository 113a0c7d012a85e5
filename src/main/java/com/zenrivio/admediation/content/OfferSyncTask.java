/*
 * Downloads an offer index in the background and then, on the main thread, compares each offer's
 * md5 value with the hash stored for its id. doInBackground reads the text at the first URL and
 * returns "" when there is no URL, no stream or a read error. processOffers records the sync time
 * once the "offers" array parses and skips offers whose hash is unchanged. For an offer whose
 * stored hash differs, it starts an OfferDownloadTask when the network is available. A first-seen
 * offer only has its hash stored, with no download.
 */
package com.zenrivio.admediation.content;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.HttpDownloader;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.ConfigRepository;
import com.zenrivio.android.b.LogFacade;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferSyncTask extends AsyncTask<String, Void, String> {

    private final String tag = OfferSyncTask.class.getSimpleName();
    private Context context;
    private final String prefsName = "ad_prefs";
    /**
     * Suffix for the preference key, so offer "42" is stored under "42hashId".
     */
    private final String hashKey = "hashId";

    public OfferSyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... urls) {

        String text = "";

        if (urls == null || urls.length == 0) {
            return text;
        }

        HttpDownloader downloader = getDownloader();

        InputStream is = downloader.openStream(urls[0]);

        if (is == null) {
            return text;
        }

        try {
            text = downloader.readText(is);
        } catch (IOException ex) {

        }
        return text;
    }

    public HttpDownloader getDownloader() {
        return new HttpDownloader();
    }

    @Override
    protected void onPostExecute(String offerTxt) {
        processOffers(offerTxt);
    }

    protected void processOffers(String offerText) {
        super.onPostExecute(offerText);
        if (offerText == null || offerText.equals("")) {
            return;
        }

        try {
            JSONObject root = new JSONObject(offerText);
            JSONArray offers = root.getJSONArray("offers");

            // The sync time is written before any offer is checked, so it advances even when every
            // offer is unchanged.
            updateLastSyncTime();

            for (int i = 0; i < offers.length(); i++) {
                JSONObject offer = offers.getJSONObject(i);
                String offerId = offer.getString("id");
                String pkgsig = offer.getString("md5");

                if (getStoredHash(offerId).equals(pkgsig)) {
                    continue;
                }

                // A non-empty stored hash means the offer was seen before with different content.
                if (!getStoredHash(offerId).equals("")) {
                    // Offline the old hash is kept, so the next sync fetches the changed offer.
                    if (!isConnected()) {
                        continue;
                    }
                    startOfferDownload(offerId);
                }

                // The new hash is stored once a download has been started, not when it finishes.
                storeHash(offerId, pkgsig);
            }
        } catch (JSONException ex) {
            // A JSON error stops the loop, and the hashes already stored for earlier offers
            // remain.
            LogFacade.logVerbose(tag, ex.getMessage());
        }
    }

    public void updateLastSyncTime() {
        getTimestampStore().setIndexFileModifiedTime(System.currentTimeMillis());
    }

    public OfferConfigStore getTimestampStore() {
        return new OfferConfigStore(context);
    }

    /**
     * Checks connectivity again and builds the archive URL from the storage_url setting; base B
     * and id 42 give B + "offers/42.zip".
     */
    public void startOfferDownload(String offerId) {
        if (!isConnected()) {
            return;
        }

        String KEY_OFFERS_BASE_URL = "storage_url";

        ConfigRepository config = ConfigurationHolder.getRepository();
        String url = config.getString(KEY_OFFERS_BASE_URL) + "offers/" + offerId + ".zip";

        OfferDownloadTask task = new OfferDownloadTask(context);

        task.execute(new String[]{url, offerId});
    }

    public boolean isConnected() {
        return AdUtils.isNetworkAvailable(context);
    }

    public String getStoredHash(String offerId) {
        String key = offerId + hashKey;
        return ConfigurationHolder.getPreferences().getString(key, "");
    }

    public void storeHash(String offerId, String hash) {
        String key = offerId + hashKey;
        ConfigurationHolder.getPreferences().putString(key, hash);
    }
}
