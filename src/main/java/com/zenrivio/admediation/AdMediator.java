package com.zenrivio.admediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.admediation.analytics.DirectAdAnalytics;
import com.zenrivio.admediation.analytics.FBAnalytics;
import com.zenrivio.admediation.analytics.PointproductAnalytics;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.cache.AdLoader;
import com.zenrivio.admediation.direct.DirectAdDelegate;
import com.zenrivio.admediation.layout.DefaultLayoutChooser;
import com.zenrivio.admediation.layout.LayoutChooser;
import com.zenrivio.admediation.weight.OfferPicker;
import com.zenrivio.admediation.weight.WeightedOfferPicker;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.zenrivio.android.configurations.core.managers.ConfigCallback;
import com.zenrivio.android.configurations.core.managers.ConfigRepository;
import com.zenrivio.android.b.LogFacade;

import java.security.InvalidParameterException;

/**
 * Both the ad source for callers and the listener of the network it creates; one load at a time,
 * tracked by the loading flag.
 */
public class AdMediator implements AdNetworkHandler, AdNetworkHandler.NetworkListener {
    private static final String LOG_TAG = com.zenrivio.admediation.AdMediator.class.getName();

    private String placementId;
    private AdNetworkHandler network;
    private boolean loading = false;
    private AdNetworkHandler.NetworkListener listener;
    private int adType;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private String offerId;
    private long startTime;
    private int loadCount;
    /**
     * Posted on the main looper handler by scheduleTimeout; onTimeout does nothing once the load
     * has finished.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            com.zenrivio.admediation.AdMediator.this.onTimeout();
        }
    };

    /**
     * Constructs a AdMediator with the provided context
     *
     * @param context Context
     */
    public AdMediator(Context context) {
        this.context = context;
    }

    /**
     * Load the ad with the provided placement ID and adType
     *
     * @param placementId placement id
     * @param adType      ad type
     */
    @Override
    public void loadAd(final String placementId, final int adType) {
        // The load waits for feature config to be ready, because every check below reads that
        // config.
        ConfigurationHolder.addCallback(new ConfigCallback() {
            @Override
            public void onConfigReady() {
                loadAdWithFlag(placementId, adType, true);
            }
        });
    }

    /**
     * Load the ad with the provided placement ID and adType
     *
     * @param placementId   placement id
     * @param adType        ad type
     * @param layoutAllowed layout allowed
     */
    @Override
    public void loadAdWithFlag(String placementId, int adType, boolean layoutAllowed) {
        if (placementId == null || placementId.isEmpty()) {
            throw new InvalidParameterException("Invalid Ad Placement ID");
        }

        // Only types 1, 2, 3 and 5 are accepted; 5 is the two click ad, and 3 is the type the
        // Facebook loader is always asked for.
        if (1 != adType && 2 != adType && 3 != adType &&
                5 != adType) {
            throw new InvalidParameterException("Unrecognized Ad Type");
        }

        // Any load already in flight makes this throw, rather than report ONE_AD_AT_A_TIME through
        // the listener.
        if (loading) {
            throw new UnsupportedOperationException(
                    "AdMediator can only load one Ad at a time");
        }

        this.placementId = placementId;
        this.adType = adType;
        this.network = null;
        loadCount++;
        // Taken before the config checks, so elapsed times in failure analytics count from the
        // request, even for early rejects.
        this.startTime = System.currentTimeMillis();

        // ad type 5 is the synced native (two click) ad
        if (adType == 5) {
            trackTwoClickRequest();
        } else {
            trackPointproductRequest();
        }

        // Early failures go through notifyFailureOnMainThread and then onAdFailed, so they are
        // still tracked and reported to the listener on the main thread.
        if (!isShowAds()) {
            notifyFailureOnMainThread(this.placementId, new AdError(AdError.NO_ADS_FOR_USER
                    .getErrorType(), AdError.NO_ADS_FOR_USER.getErrorMessage()));
            return;
        }

        if (adType == 5 && !getConfig().getBoolean("show_two_click_ads")) {
            notifyFailureOnMainThread(this.placementId, new AdError(AdError.TWO_CLICK_DISABLED
                    .getErrorType(), AdError.TWO_CLICK_DISABLED.getErrorMessage()));
            return;
        }

        offerId = selectOffer();

        if (TextUtils.isEmpty(offerId)) {
            notifyFailureOnMainThread(this.placementId,
                    new AdError(AdError.NO_OFFER.getErrorType(),
                            AdError.NO_OFFER.getErrorMessage()));
            return;
        }

        // Set before selectNetwork, since a network may call back into onAdLoaded, which only
        // reports while loading is true.
        loading = true;
        network = selectNetwork(layoutAllowed);
        // No timeout is posted for the facebook offer, so for it only the network's own callbacks
        // end the load.
        scheduleTimeout(getTimeout());
    }

    /**
     * gets the timeout period
     *
     * @return timeout period
     */

    public long getTimeout() {
        return ConfigurationHolder.getRepository().getLong("timeout_period");
    }

    /**
     * Checks whether to show the ads are not
     *
     * @return true if the ads are to be shown. false otherwise
     */

    public boolean isShowAds() {
        return getConfig().getBoolean("show_ads");
    }

    /**
     * Gets the feature configuration
     *
     * @return feature configuration
     */

    public ConfigRepository getConfig() {
        return ConfigurationHolder.getRepository();
    }

    /**
     * Checks whether to check Facebook network accessibility
     *
     * @return true if not to be checked. false otherwise
     */

    public boolean isSkipFacebookNetworkCheck() {
        return getConfig().getBoolean("skip_facebook_network_check");
    }

    /**
     * Show the ad on screen
     *
     * @param ad                - Ad object to be rendered to user
     * @param useAdTypeDefaults - True to rely on AdType specific delegates for overlay and layout
     */

    @Override
    public void show(Ad ad, boolean useAdTypeDefaults) {
        throw new UnsupportedOperationException("API Not Implemented");
    }

    /**
     * Set the listener for this Ad to respond to Ad Events
     *
     * @param listener - NetworkListener to register with
     */

    @Override
    public void setListener(AdNetworkHandler.NetworkListener listener) {
        if (listener == null) {
            throw new InvalidParameterException("Ad Listener object cannot be null");
        }
        this.listener = listener;
    }

    /**
     * Ad was loaded from source
     *
     * @param ad ad data
     */
    @Override
    public void onAdLoaded(Ad ad) {
        // Any late or repeated load after a timeout or failure is dropped, so the listener sees at
        // most one result.
        if (loading) {
            loading = false;
            getHandler().removeCallbacks(timeoutTask);
            long elapsedTime = System.currentTimeMillis() - startTime;
            // The wall clock can move backwards, so negative elapsed times are clamped to 0.
            elapsedTime = elapsedTime >= 0 ? elapsedTime : 0;
            if (ad.getAdType() == 5) {
                trackTwoClickLoaded((int) elapsedTime);
            } else {
                trackPointproductLoaded(elapsedTime, ad);
            }
            notifyAdLoadedOnMainThread(ad);
        }
    }

    /**
     * Ad failed to load
     *
     * @param placementId placement id
     * @param adError     AddError
     */
    @Override
    public void onAdFailed(String placementId, AdError adError) {
        // A failure is reported only while loading, or for an early reject made before any
        // network was created; it also cancels the pending timeoutTask.
        if (!loading && network != null) {
            return;
        }
        getHandler().removeCallbacks(timeoutTask);
        loading = false;
        long elapsedTime = System.currentTimeMillis() - startTime;
        elapsedTime = elapsedTime >= 0 ? elapsedTime : 0;
        trackPointproductFailure(String.valueOf(adError.getErrorType()), elapsedTime);
        notifyAdFailedOnMainThread(placementId, adError);
    }

    /**
     * notifies failure on main thread
     *
     * @param placementId placement id
     * @param adError     AdError
     */

    public void notifyAdFailedOnMainThread(final String placementId, final AdError adError) {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // The listener must be set before a load; if it is still null when this runs,
                // posting the callback throws.
                listener.onAdFailed(placementId, adError);
            }
        });
    }

    /**
     * notifies loading on main thread
     *
     * @param ad Ad data
     */

    public void notifyAdLoadedOnMainThread(final Ad ad) {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(ad);
            }
        });
    }

    /**
     * schedules timeout
     *
     * @param timeout timeout
     */

    private void scheduleTimeout(long timeout) {
        if (!offerId.equals("facebook")) {
            getHandler().postDelayed(timeoutTask, timeout);
        }
    }

    /**
     * processes timeout when the timeout task times
     */
    public void onTimeout() {
        if (loading) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            elapsedTime = elapsedTime >= 0 ? elapsedTime : 0;
            // The facebook branch is only reached if loading is still true here; scheduleTimeout
            // never posts this for that offer.
            if (offerId.equals("facebook")) {
                trackFacebookFailure(String.valueOf(AdError.OPERATION_TIMED_OUT.getErrorType()),
                        elapsedTime);
            } else {
                trackDirectFailure(String.valueOf(AdError.OPERATION_TIMED_OUT.getErrorType()),
                        elapsedTime);
            }
            // Goes through onAdFailed, which clears loading and records a second, point product
            // failure event.
            notifyFailureOnMainThread(placementId, AdError.OPERATION_TIMED_OUT);
        }
    }

    /**
     * notifies failure on main thread
     *
     * @param placementId placement id
     * @param adError     AdError
     */
    public void notifyFailureOnMainThread(final String placementId, final AdError adError) {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                onAdFailed(placementId, adError);
            }
        });
    }

    /**
     * Selects network
     *
     * @param useAdTypeDefaults use type defaults
     */
    private AdNetworkHandler selectNetwork(boolean useAdTypeDefaults) {
        if (offerId.equals("facebook")) {
            return createFanNetwork(useAdTypeDefaults);
        } else {
            return createDirectNetwork(useAdTypeDefaults);
        }
    }

    /**
     * Checks whether Facebook ads may be loaded, based on the network availability check
     *
     * @return true if YES, and false otherwise
     */

    public boolean isEulaAccepted() {
        return AdUtils.isNetworkAvailable(context);
    }

    /**
     * Creates Facebook network
     *
     * @param useAdTypeDefaults use ad type defaults
     */

    private AdNetworkHandler createFanNetwork(boolean useAdTypeDefaults) {
        AdNetworkHandler fan = null;
        // Facebook loads only if the network check is skipped or a network is available; if not,
        // the failure is reported right away and null is returned.
        if (!isSkipFacebookNetworkCheck() && !isEulaAccepted()) {
            // Facebook is not loaded unless the check passes or is skipped
            onAdFailed(placementId, AdError.NETWORK_ERROR);
        } else {
            fan = createNetwork(AdNetwork.Type.FAN);
            fan.setListener(listenerForThisLoad());
            // The Facebook loader is always asked for type 3, whatever type the caller gave.
            fan.loadAdWithFlag(placementId, 3, useAdTypeDefaults);
        }
        return fan;
    }

    /**
     * Creates direct network
     *
     * @param useAdTypeDefaults use ad type defaults
     */

    private AdNetworkHandler createDirectNetwork(boolean useAdTypeDefaults) {
        AdData directAd = createAd();
        directAd.setAdNetwork(AdNetwork.Type.DIRECT);
        directAd.setOfferId(offerId);
        String selectedLayout = selectLayout();
        directAd.setLayout(selectedLayout);
        directAd.setAdType(adType);
        directAd.setSubtitle(getValue(placementId, offerId));
        AdNetworkHandler ds = createNetwork(AdNetwork.Type.DIRECT);
        ds.setListener(listenerForThisLoad());
        // Direct ads are built locally and handed to show(), which is expected to report back
        // through this listener.
        ds.show(directAd, useAdTypeDefaults);
        return ds;
    }

    /**
     * A listener that passes on the network's results only while no newer load has started, so a
     * late result of an earlier load is not taken as the current load's.
     */
    private AdNetworkHandler.NetworkListener listenerForThisLoad() {
        final int load = loadCount;
        return new AdNetworkHandler.NetworkListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                if (load == loadCount) {
                    com.zenrivio.admediation.AdMediator.this.onAdLoaded(ad);
                }
            }

            @Override
            public void onAdFailed(String placementId, AdError adError) {
                if (load == loadCount) {
                    com.zenrivio.admediation.AdMediator.this.onAdFailed(placementId, adError);
                }
            }
        };
    }

    /**
     * creates ad data
     *
     * @return ad data
     */
    public AdData createAd() {
        return new AdData(placementId);
    }

    /**
     * Creates the handler for the given network
     *
     * @param network type of network
     * @return ad network handler
     */

    public AdNetworkHandler createNetwork(AdNetwork.Type network) {
        if (network == AdNetwork.Type.FAN) {
            return new AdLoader(context);
        } else {
            return new DirectAdDelegate(context);
        }
    }

    /**
     * gets the handler
     *
     * @return handler
     */

    public Handler getHandler() {
        return handler;
    }

    /**
     * Selects offer
     */
    private String selectOffer() {
        // A new store is made on each call, here and in selectLayout and getValue, so each one
        // reads the configuration afresh.
        OfferConfigStore loader = createDirectAdLoader(context);
        OfferPicker picker = createOfferPicker(loader);
        String offerId = picker.pickOffer(placementId);
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.logInfo(LOG_TAG, "Selected offer " + offerId + " for placement " + placementId);
        }
        return offerId;
    }

    /**
     * Selects Layout.
     */
    private String selectLayout() {
        OfferConfigStore loader = createDirectAdLoader(context);
        LayoutChooser picker = createDirectLoader(loader);
        String layout = picker.chooseLayout(offerId);
        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.logInfo(LOG_TAG, "Selected layout " + layout + " for offer " + offerId);
        }
        return layout;
    }

    /**
     * Select View
     *
     * @param placementId placement id
     * @param offerId     offer id
     * @return supported view type
     */
    private String getValue(String placementId, String offerId) {
        OfferConfigStore loader = createDirectAdLoader(context);
        String value = loader.getSupportedViewType(placementId, offerId);
        return value;
    }

    /**
     * creates the offer config store
     *
     * @param context application context
     * @return store
     */

    public OfferConfigStore createDirectAdLoader(Context context) {
        return new OfferConfigStore(context);
    }

    /**
     * creates offer picker
     *
     * @param store store
     * @return offer picker
     */

    public OfferPicker createOfferPicker(OfferConfigStore store) {
        return new WeightedOfferPicker(store);
    }

    /**
     * Creates the layout chooser
     *
     * @param store offer config store
     * @return layout chooser
     */

    public LayoutChooser createDirectLoader(OfferConfigStore store) {
        return new DefaultLayoutChooser(store);
    }

    /**
     * Track unique synced native request (2 click request)
     */
    private void trackTwoClickRequest() {
        TwoclickAdAnalytics analytics =
                createTwoClickAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction
                        .TWOCLICK_POINTPRODUCT_AD_REQUEST);
        analytics.setPlacementId(this.placementId);
        analytics.dispatch();
    }

    /**
     * creates two click analytics
     *
     * @param action action
     * @return Two Click analytics
     */

    public TwoclickAdAnalytics createTwoClickAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction
                                                               action) {
        return new TwoclickAdAnalytics(action);
    }

    /**
     * Track elapsed time of the synced native response (2 click response)
     *
     * @param elapsedTime elapsed time
     */

    private void trackTwoClickLoaded(int elapsedTime) {
        TwoclickAdAnalytics analytics =
                createTwoClickAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction
                        .TWOCLICK_POINTPRODUCT_ON_AD_LOADED);
        analytics.setPlacementId(this.placementId);
        analytics.setValue(elapsedTime);
        analytics.dispatch();
    }

    /**
     * creates pointproduct analytics
     *
     * @param action action
     * @return pointproduct analytics
     */
    public PointproductAnalytics createPointproductAnalytics(PointproductAnalytics
                                                                     .PointProductActions action) {
        return new PointproductAnalytics(action);
    }

    /**
     * Track ad request
     */
    private void trackPointproductRequest() {
        PointproductAnalytics analytics =
                createPointproductAnalytics(PointproductAnalytics.PointProductActions.AD_REQUEST);
        // Requests are always tagged "Direct", even when the facebook offer is picked later on.
        analytics.setNetwork("Direct");
        analytics.setPlacementId(this.placementId);
        analytics.dispatch();
    }

    /**
     * Track state when ad is loaded
     */
    private void trackPointproductLoaded(long elapsedTime, Ad ad) {
        PointproductAnalytics analytics =
                createPointproductAnalytics(PointproductAnalytics.PointProductActions.AD_ONLOADED);
        analytics.setPlacementId(this.placementId);
        analytics.setValue(elapsedTime);
        if (ad.getAdNetwork() == AdNetwork.Type.DIRECT) {
            analytics.setNetwork("Direct");
            analytics.setOffer(this.offerId);
            analytics.setDisplayLayout(ad.getLayout());
        } else {
            analytics.setNetwork("Facebook");
            // Facebook loads record an empty layout and no offer id.
            analytics.setDisplayLayout("");
        }
        analytics.dispatch();
    }

    /**
     * Track state failure
     *
     * @param failureReason failure reason
     * @param elapsedTime   elapsed time
     */
    private void trackPointproductFailure(String failureReason, long elapsedTime) {
        PointproductAnalytics analytics =
                createPointproductAnalytics(PointproductAnalytics.PointProductActions.AD_FAILURE);
        analytics.setPlacementId(placementId);
        analytics.setValue(elapsedTime);
        analytics.setFailureReason(failureReason);
        analytics.dispatch();
    }

    /**
     * Track failure in direct ads
     *
     * @param failureReason failure reason
     * @param elapsedTime   elapsed time
     */

    private void trackDirectFailure(String failureReason, long elapsedTime) {
        DirectAdAnalytics directAnalytics = createDirectAnalytics();
        directAnalytics.setOffer(offerId);
        directAnalytics.setFailureReason(failureReason);
        directAnalytics.setValue(elapsedTime);
        directAnalytics.setPlacementId(placementId);
        directAnalytics.dispatch();
    }

    /**
     * creates direct analytics
     *
     * @return direct analytics
     */
    public DirectAdAnalytics createDirectAnalytics() {
        return new DirectAdAnalytics(DirectAdAnalytics.DirectAdAnalyticsAction.AD_FAILURE);
    }

    /**
     * Track failure in Facebook Ads
     *
     * @param failureReason failure reason
     * @param elapsedTime   elapsed time
     */
    private void trackFacebookFailure(String failureReason, long elapsedTime) {
        FBAnalytics analytics = new FBAnalytics(FBAnalytics.FBAnalyticsAction.ADS_FACEBOOK_FAILURE);
        analytics.setPlacementId(placementId);
        analytics.setFailureReason(failureReason);
        analytics.setValue(elapsedTime);
        analytics.dispatch();
    }
}
