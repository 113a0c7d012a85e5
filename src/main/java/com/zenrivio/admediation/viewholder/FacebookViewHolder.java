/*
 * Holds the views of one native ad row and fills them from a Facebook NativeAd. The constructor
 * looks up each child view and collects title, body, cover media and call-to-action into
 * clickableViews, which bindAd passes with the ad to AdUtils.bindNativeAdOnPreDraw. showLoading,
 * hideAd and bindAd switch the row between a spinning placeholder, a collapsed row and the filled
 * ad container.
 */
package com.zenrivio.admediation.viewholder;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom View Holder for Facebook native ads.
 */
public class FacebookViewHolder extends RecyclerView.ViewHolder {
    private final String tag = FacebookViewHolder.class.getSimpleName();
    private TextView titleView;
    private TextView bodyView;
    private ImageView coverPlaceholder;
    private TextView ctaView;
    private LinearLayout adChoicesContainer;
    private MediaView coverMedia;
    private LinearLayout fbAdContainer;
    /**
     * Views handed to the binder as clickable; addClickableView keeps each one once, in the order
     * added.
     */
    private List<View> clickableViews = new ArrayList<>();

    public FacebookViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) findView(R.id.title, itemView);
        addClickableView(titleView);
        bodyView = (TextView) findView(R.id.native_ad_body, itemView);
        addClickableView(bodyView);
        coverMedia = (MediaView) findView(R.id.coverimage, itemView);
        addClickableView(coverMedia);
        // The placeholder is left out of the clickable views; it only shows the loading animation.
        coverPlaceholder =(ImageView) findView(R.id.coverimage_placeholder, itemView);
        ctaView = (TextView) findView(R.id.native_ad_call_to_action, itemView);
        addClickableView(ctaView);
        adChoicesContainer = (LinearLayout) findView(R.id.native_ad_adChoice ,itemView);
        fbAdContainer = (LinearLayout)findView(R.id.fb_ad,itemView);

    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getBodyView() {
        return bodyView;
    }

    public ImageView getCoverPlaceholder() {
        return coverPlaceholder;
    }

    public TextView getCtaView() {
        return ctaView;
    }

    public LinearLayout getAdChoicesContainer() {
        return adChoicesContainer;
    }

    public MediaView getCoverMedia() {
        return coverMedia;
    }

    public LinearLayout getFbAdContainer() {
        return fbAdContainer;
    }

    /**
     * Returns null when the id is absent from the layout, and the constructor then stores null.
     */
    public View findView(int id, View view) {
        return view.findViewById(id);
    }

    public View getItemView() {
        return itemView;
    }

    public void showLoading() {
        getCoverPlaceholder().setVisibility(View.VISIBLE);
        getFbAdContainer().setVisibility(View.GONE);
        getCoverPlaceholder().setImageResource(R.drawable.progressbar_animation);
        // The cast holds only while progressbar_animation is an animation drawable; the isRunning
        // check keeps a running animation from restarting.
        AnimationDrawable animationDrawable = (AnimationDrawable) getCoverPlaceholder().getDrawable();
        if (!animationDrawable.isRunning()) {
            animationDrawable.start();
        }
    }

    public void hideAd() {
        getCoverPlaceholder().setVisibility(View.GONE);
        getFbAdContainer().setVisibility(View.GONE);
        // Fresh wrap-content params with zero margins, together with GONE, keep the hidden row
        // from leaving a gap in the list.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0,  0, 0);
        getItemView().setLayoutParams(params);
        getItemView().setVisibility(View.GONE);
    }

    public void bindAd(NativeAd facebookNativeAd , Context context,int position){
        // This undoes the visibility hideAd set, but the layout params hideAd replaced stay as
        // they were.
        getItemView().setVisibility(View.VISIBLE);
        getCoverPlaceholder().setVisibility(View.GONE);
        getFbAdContainer().setVisibility(View.VISIBLE);
        String body;
        getCtaView().setVisibility(View.VISIBLE);
        getTitleView().setText(facebookNativeAd.getAdTitle());
        getCtaView().setText(facebookNativeAd.getAdCallToAction());
        body = facebookNativeAd.getAdBody();
        if (!TextUtils.isEmpty(body)) {
            // Bodies longer than 72 characters are cut back to the last space and given an
            // ellipsis. With no space, the raw 72 characters are shown without one. An empty body
            // clears the body text.
            if (body.length() > 72) {
                // For example, an 80-character body whose last space in the first 72 characters is
                // at index 65 shows those 65 characters plus the ellipsis.
                body = body.substring(0, 72);
                if (body.contains(" ")) {
                    body = body.substring(0, body.lastIndexOf(" ")) + "...";
                }
            }
            getBodyView().setText(body);
        } else {
            getBodyView().setText("");
        }
        AdChoicesView adChoicesView = new AdChoicesView(context, facebookNativeAd, true);
        // Old AdChoices views are removed first so a reused holder shows only one.
        getAdChoicesContainer().removeAllViews();
        getAdChoicesContainer().addView(adChoicesView);
        AdUtils utilities = new AdUtils();
        try {
            // Binding failures are logged and the ad is hidden.
            utilities.bindNativeAdOnPreDraw(context, (ViewGroup) getItemView(), facebookNativeAd, getItemView(),getCoverMedia(),clickableViews);

        } catch (Exception e) {
            Log.e(tag, "Failed to bind native ad", e);
            hideAd();
        }

    }

    public void addClickableView(View view) {
        // View keeps identity equality, so only the same view object counts as already added.
        if (!this.clickableViews.contains(view)) {
            this.clickableViews.add( view);
        }
    }

}
