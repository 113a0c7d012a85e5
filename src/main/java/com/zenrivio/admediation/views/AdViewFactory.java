package com.zenrivio.admediation.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.views.facebook.ScrollAdRenderer;
import com.zenrivio.admediation.views.facebook.SingleAdRenderer;

/**
 * Ad view factory for all types of view types for the native ads
 *
 */
public class AdViewFactory implements NativeAdView {
    private Context context;

    private View createTemplateView(Context context, ViewGroup parent, AdData ad, Size size, String placement) {
        this.context = context;
        NativeAdView builder = null;
        // Order sets priority when an ad recommends several templates: Facebook templates first,
        // then direct, discover, notification. FAN_CUSTOM_MULTIPLE has no renderer, so choosing it
        // returns null.
        if (ad.getRecommendedViews().contains(AdView.Type.FAN_CUSTOM_SINGLE_AD_TEMPLATE)) {
            builder = viewForType(AdView.Type.FAN_CUSTOM_SINGLE_AD_TEMPLATE);
        } else if (ad.getRecommendedViews().contains(AdView.Type.FAN_NATIVE_SINGLE_AD_TEMPLATE)) {
            builder = viewForType(AdView.Type.FAN_NATIVE_SINGLE_AD_TEMPLATE);
        } else if (ad.getRecommendedViews().contains(AdView.Type.FAN_NATIVE_AD_SCROLL_TEMPLATE)) {
            builder = viewForType(AdView.Type.FAN_NATIVE_AD_SCROLL_TEMPLATE);
        } else if (ad.getRecommendedViews().contains(AdView.Type.FAN_CUSTOM_MULTIPLE_AD_TEMPLATE)) {
            builder = viewForType(AdView.Type.FAN_CUSTOM_MULTIPLE_AD_TEMPLATE);
        } else if (ad.getRecommendedViews().contains(AdView.Type.DIRECT_AD_TEMPLATE_COVER)) {
            builder = viewForType(AdView.Type.DIRECT_AD_TEMPLATE_COVER);
        } else if (ad.getRecommendedViews().contains(AdView.Type.DIRECT_AD_TEMPLATE_ICON)) {
            builder = viewForType(AdView.Type.DIRECT_AD_TEMPLATE_ICON);
        } else if (ad.getRecommendedViews().contains(AdView.Type.SUPPORTED_VIEW_TYPE_DISCOVER)) {
            builder = viewForType(AdView.Type.SUPPORTED_VIEW_TYPE_DISCOVER);
        } else if (ad.getRecommendedViews().contains(AdView.Type.SUPPORTED_VIEW_TYPE_NOTIFICATION)) {
            builder = viewForType(AdView.Type.SUPPORTED_VIEW_TYPE_NOTIFICATION);
        }
        // A template with no matching builder yields null, as do builders that reject the ad.
        return builder != null ? builder.createView(context, parent, ad, size, placement) : null;
    }

    /**
     * return customized view for the advt depending on the type
     * @param context Context of the view
     * @param parent parent ViewGroup of the view
     * @param ad AdData object
     * @param size size of the view
     * @param placement placement the view is displayed in
     * @return View object
     */
    @Override
    public View createView(Context context, ViewGroup parent, AdData ad, Size size, String placement) {
        // Shared checks run here; each chosen builder applies its own stricter checks and may
        // still return null.
        if ((ad == null) || !ad.isAdLoaded() || ad.getPlacementId() == null || ad.getPlacementId().isEmpty() || ad.getRecommendedViews() == null || ad.getRecommendedViews().isEmpty() || ad.getAdBundle() == null) {
            return null;
        }

        return createTemplateView(context, parent, ad, size, placement);
    }

    /**
     * return  view for the advt depending on the type
     * @param type type of view
     * @return NativeAdView object
     */
    public NativeAdView viewForType(AdView.Type type) {
        NativeAdView builder;

        if (type == AdView.Type.FAN_NATIVE_SINGLE_AD_TEMPLATE) {
            builder = new SingleAdRenderer();
        } else if (type == AdView.Type.FAN_NATIVE_AD_SCROLL_TEMPLATE) {
            builder = new ScrollAdRenderer();
        } else if (type == AdView.Type.FAN_CUSTOM_SINGLE_AD_TEMPLATE) {
            builder = new FacebookNativeAdView();
        } else if (type == AdView.Type.DIRECT_AD_TEMPLATE_COVER) {
            // Cover and icon templates use the same view class; which layout appears is set by the
            // ad's layout field.
            builder = new DirectOfferAdView();
        } else if (type == AdView.Type.DIRECT_AD_TEMPLATE_ICON) {
            builder = new DirectOfferAdView();
        } else if (type == AdView.Type.SUPPORTED_VIEW_TYPE_DISCOVER) {
            builder = new DiscoverIconAdView();
        } else if (type == AdView.Type.SUPPORTED_VIEW_TYPE_NOTIFICATION) {
            builder = new NativeAdViewBuilder();
        } else {
            // Types with no renderer, including FAN_CUSTOM_MULTIPLE_AD_TEMPLATE and
            // SUPPORTED_VIEW_TYPE_FB_ICON, give null.
            builder = null;
        }

        return builder;
    }
}
