/*
 * Overrides only loadAdWithFlag, so show and loadAd inherited from FacebookAdNetwork reach this
 * multi-ad loader. The int they pass as the ad type arrives here as adCount, the number of ads
 * requested from NativeAdsManager.
 */
package com.zenrivio.admediation.cache;

import android.content.Context;

import com.facebook.ads.NativeAdsManager;
import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdNetwork;
import com.zenrivio.admediation.views.AdView;

/**
 * Loads several Facebook native ads at once for a placement (the discovery page) and reports an
 * AdData whose bundle is the NativeAdsManager that hands them out.
 */
public class AlternateAdNetwork extends FacebookAdNetwork {

    public AlternateAdNetwork(Context context) {
        super(context);
    }

    @Override
    public void loadAdWithFlag(final String placementId, final int adCount, boolean layoutAllowed) {
        final NativeAdsManager manager = new NativeAdsManager(context, placementId, adCount);
        manager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                // Unlike the single-ad loader, no ad type is set here. The bundle is the whole
                // manager rather than one ad, and the scroll template is recommended.
                AdData data = new AdData(placementId);
                data.setAdNetwork(AdNetwork.Type.FAN);
                data.setOfferId("facebook");
                data.setAdBundle(manager);
                data.addRecommendedView(AdView.Type.FAN_NATIVE_AD_SCROLL_TEMPLATE);
                data.setAdLoaded(true);
                // The listener is read when the callback fires, not when loading starts; if it is
                // null then, the result is dropped.
                if (listener != null) {
                    listener.onAdLoaded(data);
                }
            }

            @Override
            public void onAdError(com.facebook.ads.AdError error) {
                if (listener != null) {
                    listener.onAdFailed(placementId, new AdError(error.getErrorCode(), error.getErrorMessage()));
                }
            }
        });
        // The listener is attached before loading starts, so the first callback cannot be missed.
        manager.loadAds();
    }
}
