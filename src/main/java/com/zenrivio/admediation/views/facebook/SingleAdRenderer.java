/*
 * Returns a Facebook-rendered template view for a loaded type-3 ad whose bundle is a NativeAd and
 * whose recommended views include the single-ad template; anything else gives null. The parent and
 * layout arguments are ignored, and the size is converted with SizeMapper.
 */
package com.zenrivio.admediation.views.facebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.views.AdView;
import com.zenrivio.admediation.views.NativeAdView;

public class SingleAdRenderer implements NativeAdView {


    @Override
    public View createView(Context context, ViewGroup parent, AdData data, Size size, String adLayout) {
        if(data != null && data.isAdLoaded() && data.getPlacementId() != null && !data.getPlacementId().isEmpty()
                && data.getRecommendedViews() != null && !data.getRecommendedViews().isEmpty() && data.getAdType() == 3
                && data.getAdBundle() != null && getAdClass(data) == NativeAd.class
                && data.getRecommendedViews().contains(AdView.Type.FAN_NATIVE_SINGLE_AD_TEMPLATE)) {
            return buildSingleView(context, data, size);
        } else {
            return null;
        }
    }

    public Class getAdClass(AdData data) {
        return data.getAdBundle().getClass();
    }

    public View buildSingleView(Context ctx, AdData data, Size size) {
        // The SDK's static render builds the whole view, so unlike NativeAdViewBuilder no views
        // are registered here.
        View view = com.facebook.ads.NativeAdView.render(
                ctx, (NativeAd) data.getAdBundle(), SizeMapper.toFacebookType(size));
        return view;
    }


}
