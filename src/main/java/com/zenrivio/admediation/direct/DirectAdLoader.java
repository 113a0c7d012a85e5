/*
 * Loads a direct-network offer for an ad. show checks the Ad and stores its placement, offer,
 * layout, type and subtitle in fields. It then sends a request analytics event, which also sets
 * requestTime, and either reads the offer from the app's files directory or downloads it.
 * Downloads report back to this object through onLoaded or onError; OfferReadTask parses the offer
 * in the background and passes it to notifyAdReady, which posts deliverAd through TaskRunner.
 * deliverAd builds the final AdData, adds recommended views and passes it to the listener, while
 * failures go through onError and notifyError. All request state lives in fields, so a second show
 * call replaces the values of the first.
 */
package com.zenrivio.admediation.direct;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdCallback;
import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdNetwork;
import com.zenrivio.admediation.AdNetworkHandler;
import com.zenrivio.admediation.analytics.DirectAdAnalytics;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics;
import com.zenrivio.admediation.content.OfferDownloadTask;
import com.zenrivio.admediation.content.OfferSyncTask;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.JsonStreamReader;
import com.zenrivio.admediation.views.AdView;
import com.zenrivio.android.b.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

import org.json.JSONObject;

public class DirectAdLoader implements AdNetworkHandler, AdCallback {
    /**
     * Only these two ad types pass isUnsupportedType; the two-click value also selects the
     * two-click analytics events and skips parsing the offer JSON.
     */
    private static final int AD_TYPE_DISCOVER = 3;
    private static final int AD_TYPE_TWOCLICK = 5;
    /**
     * Key looked up in the configuration repository to get the base URL that the index and offer
     * paths are appended to.
     */
    private static final String CONFIG_SERVER_URL = "storage_url";
    private static final String INDEX_FILE = "offer_index.json";
    /**
     * Offer archive URL is base + "offers/" + offerId + ".zip", e.g. offer "abc" gives base +
     * "offers/abc.zip".
     */
    private static final String OFFERS = "offers/";
    private static final String JSONEXT = ".json";

    private String placementId;
    private String offerId;
    private String layoutId;
    /**
     * Set by trackDirectRequest or trackTwoclickRequest and read by deliverAd and onError to
     * measure load or failure time.
     */
    private long requestTime;
    private String viewType;
    private int adType;
    private NetworkListener listener;
    private Context context;

    public static final String TAG = DirectAdLoader.class.getSimpleName();

    /**
     * Public constructor
     *
     * @param context
     */
    public DirectAdLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadAd(String placementId, int style) {
        loadAdWithFlag(placementId, style, true);
    }

    @Override
    public void loadAdWithFlag(String placementId, int style, boolean sponsored) {
        throw new UnsupportedOperationException("API Not Implemented");
    }

    /**
     * Validate the ad and load the offer content
     */
    @Override
    public void show(Ad ad, boolean isSDKBased) {

        // Checks run in this order and stop at the first failure with InvalidParameterException;
        // each field is assigned as soon as its own check passes.
        if (ad == null) {
            throw new InvalidParameterException("Invalid Ad object");
        }

        if (ad.getPlacementId() == null || ad.getPlacementId().isEmpty()) {
            throw new InvalidParameterException("Invalid Ad placement ID");
        } else {
            placementId = ad.getPlacementId();
        }

        if (isUnsupportedType(ad)) {
            throw new InvalidParameterException("Invalid Ad Type");
        }

        if (ad.getAdNetwork() != AdNetwork.Type.DIRECT) {
            throw new InvalidParameterException("Invalid Ad Network type");
        }

        if (ad.getOfferId() == null || ad.getOfferId().isEmpty()) {
            throw new InvalidParameterException("Invalid Ad offer ID");
        } else {
            offerId = ad.getOfferId();
        }

        // An empty layout is accepted when a subtitle is present; layoutId then keeps the null or
        // empty layout, and the subtitle later decides the recommended views.
        if ((ad.getLayout() == null || ad.getLayout().isEmpty())
                && (ad.getSubtitle() == null || ad.getSubtitle().isEmpty())) {
            throw new InvalidParameterException("Invalid Ad layout ID");
        } else {
            layoutId = ad.getLayout();
        }

        adType = ad.getAdType();
        viewType = ad.getSubtitle();

        // Tracking must run before scheduleLoad because it stamps requestTime, which every later
        // duration is measured from.
        if (adType == AD_TYPE_TWOCLICK) {
            trackTwoclickRequest();
        } else {
            trackDirectRequest();
        }

        scheduleLoad();
    }

    /**
     * Returns true for any ad type other than 3 or 5.
     */
    private boolean isUnsupportedType(Ad ad) {
        return ad.getAdType() != AD_TYPE_DISCOVER
                && ad.getAdType() != AD_TYPE_TWOCLICK;
    }

    @Override
    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Build the loaded ad from the offer bundle and notify the listener
     *
     * @param adData
     */
    public void deliverAd(AdData adData) {

        // A negative difference, for example after the system clock moves back, is reported as 0
        // ms.
        long duration = System.currentTimeMillis() - requestTime;
        if (duration < 0) {
            duration = 0;
        }

        if (adType == AD_TYPE_TWOCLICK) {
            trackTwoclickLoaded(duration);
        } else {
            trackDirectLoaded(duration, "Direct");
        }

        // The result is rebuilt from the stored fields; only the bundle comes from the argument,
        // so it reflects the latest show call.
        AdData result = new AdData(placementId);
        result.setOfferId(offerId);
        result.setLayout(layoutId);
        result.setAdNetwork(AdNetwork.Type.DIRECT);
        result.setAdBundle(adData.getAdBundle());
        result.setAdLoaded(true);
        result.setSubtitle(viewType);
        result.setAdType(adType);

        applyDefaultTemplates(result);
        // Unlike notifyError, this call does not check for null, so setListener must have been
        // called before a load completes.
        listener.onAdLoaded(result);
    }

    /**
     * A modified time of 0 means no index has been recorded, so both index and offer are
     * downloaded. Otherwise the index is refreshed when it is 7 or more days old. The offer is
     * read from disk if its folder exists and downloaded if not. The index download runs on its
     * own, and the offer read does not wait for it.
     */
    private void scheduleLoad() {
        OfferConfigStore cacheStore = createCacheStore();
        long lastpersonal = cacheStore.getIndexFileModifiedTime();
        long now = System.currentTimeMillis();

        if (lastpersonal == 0) {
            downloadIndex();
            downloadOffer();
        } else {
            // Integer division by 86,400,000 ms gives whole UTC day numbers; e.g. modified on day
            // 100 and now on day 107 gives 7, which triggers a refresh.
            int previousDay = (int) (lastpersonal / (24 * 60 * 60 * 1000));
            int today = (int) (now / (24 * 60 * 60 * 1000));
            if ((today - previousDay) >= 7) {
                downloadIndex();
                if (isFileCached()) {
                    new OfferReadTask().execute(offerId);
                } else {
                    downloadOffer();
                }
            } else if (isFileCached()) {
                new OfferReadTask().execute(offerId);
            } else {
                downloadOffer();
            }
        }
    }

    /*
     * Download the offer index json file
     */
    private void downloadIndex() {
        if (isOnline()) {
            String domain = getConfig(CONFIG_SERVER_URL);
            // No listener is set on the sync task, so the refreshed index is not awaited here.
            String[] url = {domain + INDEX_FILE};
            new OfferSyncTask(context).execute(url);
        } else {
            // Offline skips the index refresh; the offer load reports any network failure.
            LogFacade.logVerbose(TAG, "Offer index not refreshed while offline");
        }
    }

    public boolean isOnline() {
        return AdUtils.isNetworkAvailable(context);
    }

    /**
     * Download the offer from the internet
     */
    private void downloadOffer() {
        if (isOnline()) {
            String domain = getConfig(CONFIG_SERVER_URL);
            // The offer ID is passed as the second task parameter, next to the archive URL.
            String[] strings = {domain + OFFERS + offerId + ".zip", offerId};
            OfferDownloadTask task = new OfferDownloadTask(context);
            task.setListener(this);
            task.execute(strings);
        } else {
            // Offline, the failure is reported at once, still inside the show call.
            onError(AdError.NETWORK_ERROR);
        }
    }

    public String getConfig(String key) {
        return com.zenrivio.android.configurations.core.ConfigurationHolder.getRepository().getString(key);
    }

    /**
     * Checks only that filesDir/offerId exists, not its contents; if the folder has no readable
     * JSON, OfferReadTask later yields null and FILE_IO_ERROR.
     */
    public boolean isFileCached() {
        boolean isCached = false;
        String path = context.getFilesDir().getAbsolutePath() + File.separator + offerId;
        File file = new File(path);
        if (file.exists()) {
            isCached = true;
        }
        return isCached;
    }

    /**
     * Add the recommended views based on the view type
     *
     * @param result
     */
    private void applyDefaultTemplates(AdData result) {
        // With no subtitle, both the cover and icon templates are recommended.
        if (result.getSubtitle() == null || result.getSubtitle().isEmpty()) {
            result.addRecommendedView(AdView.Type.DIRECT_AD_TEMPLATE_COVER);
            result.addRecommendedView(AdView.Type.DIRECT_AD_TEMPLATE_ICON);
        } else {
            applyViewType(result);
        }
    }

    private void applyViewType(AdData result) {
        // Matches exact strings; any other subtitle adds no recommended view.
        switch (result.getSubtitle()) {
            case "Notification View":
                result.addRecommendedView(AdView.Type.SUPPORTED_VIEW_TYPE_NOTIFICATION);
                break;
            case "icon_view":
                result.addRecommendedView(AdView.Type.SUPPORTED_VIEW_TYPE_DISCOVER);
                break;
        }
    }

    @Override
    public void onLoaded(String offerName) {
        // Called by OfferDownloadTask after a download; the cached files are read using the name
        // the task reports.
        new OfferReadTask().execute(offerName);
    }

    @Override
    public void onError(AdError error) {
        // Failures are tracked with the direct analytics event for every ad type, including
        // two-click.
        long duration = System.currentTimeMillis() - requestTime;
        if (duration < 0) {
            duration = 0;
        }
        trackDirectFailure(String.valueOf(error.getErrorType()), duration);
        notifyError(error);
    }

    /**
     * Inner class that reads adType and placementId from the loader, so those fields must still
     * hold this request's values when it runs.
     */
    public class OfferReadTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... offerId) {
            return readOfferJson(offerId);
        }

        @Override
        protected void onPostExecute(JSONObject s) {
            deliverOffer(s);
        }

        protected JSONObject readOfferJson(String... offerName) {
            // Looks in filesDir/<offerName> and uses the first entry, in listFiles order, whose
            // name ends in ".json".
            String path = context.getFilesDir().getAbsolutePath() + File.separator + offerName[0];
            File file = new File(path);
            FileInputStream stream;
            if (file.exists()) {
                File[] files = file.listFiles();
                // listFiles gives null when the path is not a directory or cannot be listed.
                if (files == null) {
                    return null;
                }
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().endsWith(JSONEXT)) {
                        try {
                            // For two-click ads, finding a .json file is enough; an empty object
                            // is returned without reading it.
                            if (adType == AD_TYPE_TWOCLICK) {
                                return new JSONObject();
                            } else {
                                stream = new FileInputStream(new File(files[i].getAbsolutePath()));
                                return JsonStreamReader.readJsonObject(stream);
                            }
                        } catch (IOException e) {
                            // An IOException is logged and the loop moves on to the next .json
                            // entry.
                            LogFacade.logVerbose(TAG, e.getMessage());
                        }
                    }
                }
            } else {
                LogFacade.logVerbose(TAG, "JsonReaderAsyncTask: Could not read file with path " + path);
            }
            return null;
        }

        protected void deliverOffer(JSONObject jsonObject) {
            // Runs on the main thread via onPostExecute; success is handed on through
            // notifyAdReady, which posts deliverAd.
            AdData adData = new AdData(placementId);
            // A null result, from a missing folder or no readable JSON, is reported as a file
            // error.
            if (jsonObject != null) {
                adData.setAdBundle(jsonObject);
                adData.setAdType(adType);
                notifyAdReady(adData);
            } else {
                onError(AdError.FILE_IO_ERROR);
            }
        }
    }

    /**
     * Posted through TaskRunner; if no listener is set, the failure is dropped after it has been
     * tracked.
     */
    public void notifyError(final AdError error) {
        com.zenrivio.concurrent.TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed(placementId, error);
                }
            }
        });
    }

    public void notifyAdReady(final AdData adData) {
        com.zenrivio.concurrent.TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                deliverAd(adData);
            }
        });
    }

    /**
     * These public factories give one place to change how the cache store and analytics objects
     * are made.
     */
    public OfferConfigStore createCacheStore() {
        return new OfferConfigStore(context);
    }

    public DirectAdAnalytics createDirectAnalytics(Context context, DirectAdAnalytics.DirectAdAnalyticsAction action) {
        return new DirectAdAnalytics(action);
    }

    public TwoclickAdAnalytics createTwoclickAnalytics(Context context, TwoclickAdAnalytics.TwoclickAdAnalyticsAction action) {
        return new TwoclickAdAnalytics(action);
    }

    private void trackDirectRequest() {
        requestTime = System.currentTimeMillis();
        DirectAdAnalytics analytics = createDirectAnalytics(context, DirectAdAnalytics.DirectAdAnalyticsAction.AD_REQUEST);
        analytics.setPlacementId(placementId);
        analytics.setNetwork("Direct");
        analytics.setOffer(offerId);
        analytics.setDisplayLayout(layoutId);
        analytics.dispatch();
    }

    private void trackDirectFailure(String reason, long duration) {
        DirectAdAnalytics analytics = createDirectAnalytics(context, DirectAdAnalytics.DirectAdAnalyticsAction.AD_FAILURE);
        analytics.setOffer(offerId);
        analytics.setFailureReason(reason);
        analytics.setValue(duration);
        analytics.setPlacementId(placementId);
        analytics.dispatch();
    }

    private void trackDirectLoaded(long duration, String network) {
        DirectAdAnalytics analytics = createDirectAnalytics(context, DirectAdAnalytics.DirectAdAnalyticsAction.AD_LOADED);
        analytics.setOffer(offerId);
        analytics.setDisplayLayout(layoutId);
        analytics.setValue(duration);
        analytics.setNetwork(network);
        analytics.setPlacementId(placementId);
        analytics.dispatch();
    }

    private void trackTwoclickRequest() {
        requestTime = System.currentTimeMillis();
        TwoclickAdAnalytics analytics = createTwoclickAnalytics(context, TwoclickAdAnalytics.TwoclickAdAnalyticsAction.TWOCLICK_DIRECT_AD_REQUEST);
        analytics.setPlacementId(placementId);
        analytics.dispatch();
    }

    private void trackTwoclickLoaded(long duration) {
        TwoclickAdAnalytics analytics = createTwoclickAnalytics(context, TwoclickAdAnalytics.TwoclickAdAnalyticsAction.TWOCLICK_DIRECT_AD_LOADED);
        analytics.setPlacementId(placementId);
        // The duration is cast to int for the two-click event; values above Integer.MAX_VALUE ms,
        // about 24.8 days, would wrap.
        analytics.setValue((int) duration);
        analytics.dispatch();
    }
}
