/*
 * Returns a Facebook NativeAdScrollView for a loaded type-3 ad whose bundle is a NativeAdsManager
 * and whose recommended views include the scroll template; any other input gives null. The parent
 * and layout arguments are ignored, and the requested size is converted with SizeMapper.
 */
package com.zenrivio.admediation.views.facebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdsManager;
import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.views.AdView;
import com.zenrivio.admediation.views.NativeAdView;

public class ScrollAdRenderer implements NativeAdView {

    @Override
    public View createView(Context ctx, ViewGroup parent, AdData data, Size size, String adLayout) {
        if (data != null && data.isAdLoaded() && data.getPlacementId() != null && !data.getPlacementId().isEmpty()
                && data.getRecommendedViews() != null && !data.getRecommendedViews().isEmpty() && data.getAdType() == 3
                && data.getAdBundle() != null && getAdClass(data) == NativeAdsManager.class
                && data.getRecommendedViews().contains(AdView.Type.FAN_NATIVE_AD_SCROLL_TEMPLATE))
            return buildScrollView(ctx, data, size);
        else
            return null;
    }

    public View buildScrollView(Context ctx, AdData data, Size size) {
        NativeAdsManager scrollAd = (NativeAdsManager) data.getAdBundle();
        // Wraps the manager's ads in the SDK scroll view at the mapped height type; no layout
        // inflation or view registration happens here.
        NativeAdScrollView view = new NativeAdScrollView(ctx, scrollAd, SizeMapper.toFacebookType(size));
        return view;
    }

    /**
     * Throws NullPointerException for a null bundle, which createView avoids by checking for null
     * first.
     */
    public Class getAdClass(AdData data) {
        return data.getAdBundle().getClass();
    }
}
