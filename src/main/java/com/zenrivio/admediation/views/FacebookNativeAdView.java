package com.zenrivio.admediation.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.R;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * view class for Facebook ads
 *
 */
public class FacebookNativeAdView implements NativeAdView {
    private final String TAG = FacebookNativeAdView.class.getSimpleName();
    private String placement;
    private OfferConfigStore cache;
    private Context context;
    AdData ad;

    /**
     * ${@inheritDoc}
     */
    @Override
    public View createView(Context context, ViewGroup parent, AdData ad, NativeAdView.Size size, String placementId) {
        this.ad = ad;
        if (context == null) {
            return null;
        }
        placement = placementId;

        // Requires ad type 3, a NativeAd bundle and the custom single template; anything else
        // returns null before the cache is touched.
        if (ad == null || !ad.isAdLoaded() || ad.getPlacementId() == null || ad.getPlacementId().isEmpty() || ad.getRecommendedViews() == null || ad.getRecommendedViews().isEmpty() || ad.getAdType() != 3 || ad.getAdBundle() == null || !isFacebookAd(ad) || !ad.getRecommendedViews().contains(AdView.Type.FAN_CUSTOM_SINGLE_AD_TEMPLATE)) {
            return null;
        }

        // Records the placement under the ad's own placement id before the view is built.
        getCache(context).setDisplayPosition(ad.getPlacementId(), placementId);

        return buildView(context, parent, ad, size);
    }

    /**
     * Return whether the advt is a facebook ad
     * @param ad AdData
     * @return boolean
     */
    public boolean isFacebookAd(AdData ad){
        return (ad.getAdBundle() instanceof NativeAd);
    }

    /**
     * Return OfferConfigStore instance of the cache
     * @return OfferConfigStore
     */
    public OfferConfigStore getCache(Context context) {
        if (cache == null) {
            cache = new OfferConfigStore(context);
        }
        return cache;
    }

    /**
     * return the view after inflating the advt layout
     * @param parent ViewGroup object
     * @param inflater LayoutInflater used to inflate
     * @return  ViewGroup object
     */
    public RelativeLayout inflateLayout(ViewGroup parent, LayoutInflater inflater) {
        return (RelativeLayout) inflater.inflate(R.layout.fb_native_ad_single_layout, parent, false);
    }

    /**
     * find view from the layout of the advt
     * @param id id to be searched
     * @param parent ViewGroup object
     * @return  View object
     */
    public View findChildView(int id, RelativeLayout parent) {
        return parent.findViewById(id);
    }

    /**
     * Create view for the advt
     * @param context Context of the view
     * @param parent ViewGroup object
     * @param ad AdData object
     * @param size Size of the view
     *
     * @return  View object
     */
    public View buildView(Context context, ViewGroup parent, AdData ad, NativeAdView.Size size) {
        if (context == null) {
            return null;
        } else {
            this.context = context;
        }

        // The cast is safe only after createView has checked isFacebookAd; calling buildView
        // directly with another bundle throws.
        NativeAd fbAd = (NativeAd) ad.getAdBundle();
        RelativeLayout view = inflateLayout(parent, LayoutInflater.from(context));


        ImageView iconIV = (ImageView) findChildView(R.id.native_ad_icon, view);
        // Each child is registered so the whole set becomes clickable through
        // bindNativeAdOnPreDraw; registerView skips duplicates.
        registerView(iconIV);
        TextView titleTV = (TextView) findChildView(R.id.native_ad_title, view);
        registerView(titleTV);
        MediaView adMV = (MediaView) findChildView(R.id.native_ad_media, view);
        registerView(adMV);
        TextView bodyTV = (TextView) findChildView(R.id.native_ad_body, view);
        registerView(bodyTV);
        TextView actionTV = (TextView) findChildView(R.id.native_ad_call_to_action, view);
        registerView(actionTV);

        String body = fbAd.getAdBody();
        if (!TextUtils.isEmpty(body)) {
            // Bodies over 72 characters are cut at the last space inside the first 72 and end with
            // "..."; with no space the cut is a bare 72 characters with no ellipsis.
            if (body.length() > 72) {
                body = body.substring(0, 72);
                if (body.contains(" ")) {
                    body = body.substring(0, body.lastIndexOf(" ")) + "...";
                }
            }
            bodyTV.setText(body);
        }
        actionTV.setText(fbAd.getAdCallToAction());
        titleTV.setText(fbAd.getAdTitle());
        NativeAd.downloadAndDisplayImage(fbAd.getAdIcon(), iconIV);
        createUtils().bindNativeAdOnPreDraw(context, parent, fbAd, view, adMV, views);
        AdChoicesView adChoicesView = new AdChoicesView(context, fbAd, true);

        LinearLayout adChoicesContainer = ((LinearLayout) findChildView(R.id.native_ad_adChoice, view));

        adChoicesContainer.addView(adChoicesView);
        // A new store is created here instead of the cached one, and impressions are counted under
        // the fixed key "facebook" rather than per offer.
        new OfferConfigStore(this.context).incrementImpressionCount("facebook");

        return view;
    }

    /**
     * return AdUtils object
     * @return facebook utility helper object
     */
    public AdUtils createUtils() {
        return new AdUtils();
    }

    /**
     * add the view from the facebook layout as views
     * @param view View object
     */
    public void registerView(View view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    /**
     * Shared across calls on this instance, so a reused instance keeps views from earlier layouts.
     */
    private List<View> views = new ArrayList<View>();
}
