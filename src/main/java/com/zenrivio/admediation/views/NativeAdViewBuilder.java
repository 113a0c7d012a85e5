package com.zenrivio.admediation.views;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.android.a.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the notification-style native ad view from a NativeAd bundle and registers its views
 * for click handling; registeredViews is reset for each built layout.
 */
public class NativeAdViewBuilder implements NativeAdView {
    private Context context;
    private List<View> registeredViews = new ArrayList();
    AdData adData;
    private final String logTag = FacebookNativeAdView.class.getSimpleName();
    private String layoutType;
    /**
     * Method to create View Layout
     * @param targetContext App context
     * @param data Ad data which used to show ad
     * @param size Size of Advertisement view
     * @return generated View
     */
    @Override
    public View createView(Context targetContext, ViewGroup parent, AdData data, Size size, String adLayout) {
        View view = null;
        this.adData = data;
        if (targetContext != null) {
            context = targetContext;
            layoutType = adLayout;
            // Any failed check returns null, as does a null context; ad type 3 and a non-empty
            // layout name are required before building.
            if (data != null && data.isAdLoaded() && data.getPlacementId() != null && !data.getPlacementId().isEmpty()
                    && data.getRecommendedViews() != null && !data.getRecommendedViews().isEmpty() && data.getAdType() == 3
                    && data.getAdBundle() != null && isNativeAd(data)
                    && data.getLayout() != null && !data.getLayout().isEmpty()) {
                view = buildLayout(targetContext, parent, data, size);
            }
        }
        return view;
    }

    /**
     * Method to check the ad bundle is a NativeAd
     * @return true for Native Ads
     */
    public boolean isNativeAd(AdData data) {
        return data.getAdBundle() instanceof NativeAd;
    }

    /**
     * Method to build native ad view
     */
    protected View buildLayout(Context ctx, ViewGroup parent, AdData data, Size size) {
        LinearLayout adLayout = null;
        // Only reached from createView with a non-null context, but guarded because the method is
        // overridable and callable directly.
        if(ctx == null) {
            return adLayout;
        }

        NativeAd nativeAd = (NativeAd) data.getAdBundle();
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        //Inflate NativeAd Layout
        if (data.getLayout().equals("Layout A")) {
            adLayout = (LinearLayout) layoutInflater.inflate(R.layout.notification_ad_view, parent, false);
        } else {
            adLayout = (LinearLayout) layoutInflater.inflate(R.layout.notification_list_device_ad_view, parent, false);
        }
        //Widget finder
        registeredViews.clear();
        ImageView adIconView = (ImageView) adLayout.findViewById(R.id.native_ad_icon);
        // Each widget is added once so registerViewForInteraction receives no duplicates.
        registerView(adIconView);
        TextView adTitle = (TextView) adLayout.findViewById(R.id.native_ad_title);
        registerView(adTitle);
        TextView adBody = (TextView) adLayout.findViewById(R.id.native_ad_body);
        registerView(adBody);
        TextView adCallToAction = (TextView) adLayout.findViewById(R.id.native_ad_call_to_action);
        registerView(adCallToAction);

        String body =nativeAd.getAdBody();
        // Bodies longer than 72 characters are cut to 72 and then back to the last space with
        // "..." appended; a 100-character body with its last space at index 60 becomes 60
        // characters plus "...". Without a space the plain 72-character cut is kept.
        if (!TextUtils.isEmpty(body) && body.length() > 9*8) {
            body = body.substring(0, 9*8);
            if (body.contains(" ")) {
                body = body.substring(0, body.lastIndexOf(" ")) + "...";
            }
        }
        adBody.setText(body);
        adCallToAction.setText(nativeAd.getAdCallToAction());
        adTitle.setText(nativeAd.getAdTitle());
        NativeAd.Image adIcon = nativeAd.getAdIcon();

        // Like the inflate choice above, this test is case-sensitive, so only the "Layout A"
        // layout has its icon resized.
        if (data.getLayout().equals("Layout A")) {
            // Resize must happen before the image is bound so the download fills the new bounds.
            sizeIcon(adIconView);
        }
        NativeAd.downloadAndDisplayImage( adIcon , adIconView);
        AdChoicesView adChoicesView = new AdChoicesView(ctx, nativeAd, true);
        LinearLayout adChoiceLayout = (LinearLayout) adLayout.findViewById(R.id.native_ad_adChoice);
        adChoiceLayout.addView(adChoicesView);
        //Register all views for ad
        nativeAd.registerViewForInteraction(adLayout, registeredViews);
        // Impression counting is written off the calling thread; it uses the context stored by
        // createView.
        BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                reportImpression();
            }
        });
        return adLayout;
    }

    /**
     * Method to track shown ads
     */
    public void reportImpression() {
        createAdTracker(context).incrementImpressionCount("facebook");
    }

    /**
     * Method to set layout icon size
     */
    private void sizeIcon(ImageView adIconView) {
        // Mutates the existing layout params in place, so the inflated layout must supply them.
        adIconView.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.icon_height);
        adIconView.getLayoutParams().width = context.getResources().getDimensionPixelSize(R.dimen.icon_width);
    }

    public OfferConfigStore createAdTracker(Context ctx) {
        return new OfferConfigStore(ctx);
    }

    /**
     * Method to register view to bind clicks
     */
    public void registerView(View view) {
        if(!registeredViews.contains(view)) {
            registeredViews.add(view);
        }
    }
}
