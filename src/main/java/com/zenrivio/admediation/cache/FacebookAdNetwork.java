/*
 * Implements AdNetworkHandler for Facebook native ads. show and loadAd both lead into
 * loadAdWithFlag, which creates a NativeAd and attaches a listener. That listener turns success
 * into an AdData and failure into the mediation's AdError for the NetworkListener, and only then
 * does loading start. The listener field is set through setListener and read inside the callbacks.
 */
package com.zenrivio.admediation.cache;

import android.content.Context;

import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdNetwork;
import com.zenrivio.admediation.AdNetworkHandler;
import com.zenrivio.admediation.views.AdView;

/**
 * Loads one Facebook native ad for a placement and reports it as an AdData whose bundle is the
 * NativeAd, rendered by the custom single-ad template.
 */
public class FacebookAdNetwork implements AdNetworkHandler {
    protected final Context context;
    /**
     * Protected so AlternateAdNetwork reports through the same listener; it stays null until
     * setListener is called.
     */
    protected NetworkListener listener;

    public FacebookAdNetwork(Context context) {
        this.context = context;
    }

    @Override
    public void show(Ad ad, boolean useAdTypeDefaults) {
        // The ad's type goes into the adType slot and useAdTypeDefaults into layoutAllowed.
        loadAdWithFlag(ad.getPlacementId(), ad.getAdType(), useAdTypeDefaults);
    }

    @Override
    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(String placementId, int adType) {
        loadAdWithFlag(placementId, adType, true);
    }

    @Override
    public void loadAdWithFlag(final String placementId, final int adType, boolean layoutAllowed) {
        // A new NativeAd is made per call, so two loads for one placement give two independent
        // callbacks.
        final NativeAd nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                if (listener != null) {
                    // Facebook's code and message are copied into the mediation's AdError, with
                    // the placement id so the listener can match the failure to its request.
                    listener.onAdFailed(placementId, new AdError(error.getErrorCode(), error.getErrorMessage()));
                }
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                AdData data = new AdData(placementId);
                // The requested adType is echoed back on the result.
                data.setAdType(adType);
                data.setAdNetwork(AdNetwork.Type.FAN);
                data.setOfferId("facebook");
                data.setAdBundle(nativeAd);
                data.addRecommendedView(AdView.Type.FAN_CUSTOM_SINGLE_AD_TEMPLATE);
                data.setAdLoaded(true);
                if (listener != null) {
                    listener.onAdLoaded(data);
                }
            }

            // Clicks are not reported to the listener.
            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }
        });
        nativeAd.loadAd();
    }
}
