/*
 * Feeds a RecyclerView on the discovery page with four kinds of rows, chosen by each item's
 * itemType: image cards, two styles of RSS article cards and Facebook native ads. The first time
 * getItemViewType sees a position, it records an article display through OfferConfigStore and
 * TwoclickAdAnalytics, and it returns the type that onCreateViewHolder and onBindViewHolder then
 * use to pick a holder and a bind method. Cover images come either from a bitmap cached on the
 * item or from a Picasso load into a Target, with viewTargets and picassoTargets tracking the
 * loads in flight. Clicks record analytics and open the link in a custom tab, with a two-second
 * block against repeat opens.
 */
package com.zenrivio.admediation.adapter;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.NativeAd;
import com.zenrivio.admediation.analytics.PointproductAnalytics;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics;
import com.zenrivio.admediation.analytics.revenue.AppsFlyerRevenueReporter;
import com.zenrivio.admediation.customtabs.CustomTabsHelper;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.dataManager.RssItem;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.viewholder.FacebookViewHolder;
import com.zenrivio.admediation.viewholder.LinearViewHolder;
import com.zenrivio.admediation.viewholder.RelativeViewHolder;
import com.zenrivio.debug.DebugLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The items list is changed in place by cacheBitmap, replaceItem and markAdsLoaded, and none of
 * the shown methods raise RecyclerView change notifications.
 */
public class DiscoverypageLayoutBAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String tag;
    public Context context;
    public AdUtils helper;
    /**
     * Stored as the reference passed in, so the caller's list and this adapter see the same
     * changes.
     */
    public ArrayList<DiscoverypageData> items;
    /**
     * Holds every Target whose load is in flight; Picasso keeps only weak references to targets,
     * so without this list a target could be collected before its callback runs.
     */
    ArrayList<Target> picassoTargets;
    /**
     * Maps each ImageView to the Target last started for it, so a rebind can cancel that older
     * load before the recycled view gets a new one; otherwise a slow earlier load could paint
     * another item's picture.
     */
    private final Map<ImageView, Target> viewTargets = new HashMap<>();
    private OfferConfigStore analyticsStore;
    private String pageName;
    /**
     * Set by openSource and cleared by a background thread two seconds later; while it is true,
     * openSource opens nothing.
     */
    private boolean isClickBlocked;
    /**
     * Positions already counted, shared by article displays in getItemViewType and Facebook
     * impressions in bindFacebookAd, so each position is counted at most once across both.
     */
    private Set<Integer> trackedPositions;

    /**
     * The analytics store is built here through initStore, so it exists before any type query or
     * bind reads it.
     */
    public DiscoverypageLayoutBAdapter(Context context, ArrayList<DiscoverypageData> dataArray, String pageName) {
        this.tag = DiscoverypageLayoutBAdapter.class.getSimpleName();
        this.isClickBlocked = false;
        this.trackedPositions = new HashSet();
        this.items = dataArray;
        this.context = context;
        this.pageName = pageName;
        this.helper = new AdUtils();
        this.picassoTargets = new ArrayList<>();
        initStore(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for any viewType outside 0 to 3, and that null is returned. Types 0 and 3
        // share LinearViewHolder and type 1 uses RelativeViewHolder on the same article layout;
        // only type 2 inflates the Facebook layout.
        RecyclerView.ViewHolder holder = null;
        View view;
        switch (viewType) {
            case 0:
            case 3: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item_layout_b, parent, false);
                    holder = new LinearViewHolder(view, parent);
                }
                break;
            case 1: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item_layout_b, parent, false);
                    holder = new RelativeViewHolder(view, parent);
                }
                break;
            case 2: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_item, parent, false);
                    holder = new FacebookViewHolder(view);
                }
                break;
        }

        return holder;
    }

    /**
     * Called from the constructor; a later call swaps the store that every tracking method in this
     * adapter reads and increments.
     */
    public OfferConfigStore initStore(Context context) {
        this.analyticsStore = new OfferConfigStore(context);
        return this.analyticsStore;
    }

    /**
     * fbAdLoadStatus picks the state: -1 shows the loading view, 1 hides the ad (the value
     * markAdsLoaded writes), and any other value binds the NativeAd. Only a bound ad counts an
     * impression, and only once per position.
     */
    public void bindFacebookAd(final int position, final FacebookViewHolder holder) {
        final NativeAd articleAd = this.items.get(position).ad;
        if (this.items.get(position).fbAdLoadStatus == -1) {
            holder.showLoading();
        } else if (this.items.get(position).fbAdLoadStatus == 1) {
            holder.hideAd();
        } else {
            holder.bindAd(articleAd, this.context, position);

            // The Facebook impression counter is incremented before trackFacebookDisplay reads it,
            // so the sent label includes this impression; the revenue report uses the Facebook id
            // mapped for the discoverypage placement.
            if (!trackedPositions.contains(position)) {
                this.analyticsStore.incrementImpressionCount("facebook");
                trackFacebookDisplay(String.valueOf(position), this.analyticsStore);
                trackedPositions.add(position);

                String key = this.analyticsStore.getFacebookMappedId(context, "discoverypage");
                new AppsFlyerRevenueReporter().trackAdImpression(context, "discoverypage: facebook", key);
            }


        }
    }

    /*Common part start*/
    public int getViewType(RecyclerView.ViewHolder holder) {
        // The type is read from the holder rather than the item, so the bind matches the holder
        // class that onCreateViewHolder built.
        return holder.getItemViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each cast relies on the holder class onCreateViewHolder chose for the same type; an
        // unknown type binds nothing.
        switch (getViewType(holder)) {
            case 0:
                bindImageCard(holder, position);
                break;
            case 1:
                bindArticleHolder(position, (RelativeViewHolder) holder);
                break;
            case 2:
                bindFacebookAd(position, (FacebookViewHolder) holder);
                break;
            case 3:
                bindTechReview(holder, position);
                break;
        }
    }

    /**
     * Used for type 1. A bitmap cached on the item is shown at once; otherwise Picasso fetches the
     * RSS thumbnail. Any exception in the image part is logged and binding goes on, so the title
     * and click handler are still set.
     */
    public void bindArticleHolder(final int position, final RelativeViewHolder holder) {

        final RssItem rssItem = this.items.get(position).rssItem;
        if (DebugLog.isLoggable("TAG", Log.DEBUG)) DebugLog.debug(tag, " Deals coverimageURl" + this.items.get(position).urlToImage);
        try {
            // Cancels any load this recycled view may still have running, before either branch
            // touches its image.
            cancelPendingTarget(holder.coverImage);
            if (this.items.get(position).bitmap != null) {
                holder.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.coverImage.setImageBitmap(this.items.get(position).bitmap);
            } else {
                Picasso.with(this.context).cancelRequest(holder.coverImage);
                Target androidAuthority = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                        if (holder.loadingAnimation != null) {
                            holder.loadingAnimation.stop();
                        }
                        // The full bitmap is cached on the item while only a 150 by 100 copy is
                        // shown here, so a later bind from the cache shows the full-size bitmap
                        // with CENTER_CROP instead.
                        DiscoverypageLayoutBAdapter.this.cacheBitmap(position, bitmap);
                        // thumbnail-sized copy for the article card
                        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 150, 100, true);
                        DiscoverypageLayoutBAdapter.this.showBitmap(newBitmap, holder.coverImage);
                        DiscoverypageLayoutBAdapter.this.picassoTargets.remove(this);
                    }

                    @Override
                    public void onBitmapFailed(Drawable arg0) {
                        DiscoverypageLayoutBAdapter.this.picassoTargets.remove(this);
                        // The error placeholder appears only if onPrepareLoad stored an animation;
                        // otherwise the failed view is left as it was.
                        if (holder.loadingAnimation != null) {
                            holder.loadingAnimation.stop();
                            DiscoverypageLayoutBAdapter.this.showErrorPlaceholder(holder.coverImage);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable arg0) {
                        holder.coverImage.setScaleType(ImageView.ScaleType.CENTER);
                        holder.coverImage.setImageResource(R.drawable.progressbar_animation);
                        // getDrawable returns the progress animation just set; keeping it on the
                        // holder lets the load callbacks stop it later.
                        holder.loadingAnimation = (AnimationDrawable) holder.coverImage.getDrawable();
                        if (holder.loadingAnimation != null && !holder.loadingAnimation.isRunning()) {
                            holder.loadingAnimation.start();
                        }
                    }
                };
                // Keep a strong reference to the target until onBitmapLoaded removes it. A target
                // whose load fails is removed in onBitmapFailed.
                this.picassoTargets.add(androidAuthority);
                this.viewTargets.put(holder.coverImage, androidAuthority);
                // A height of 0 in resize tells Picasso to keep the aspect ratio at the parent's
                // current width.
                Picasso.with(this.context).load(rssItem.getThumbnailURL()).placeholder(R.drawable.progressbar_animation).resize(holder.parent.getWidth(), 0).into(androidAuthority);
            }
        } catch (Exception e) {
            DebugLog.error(tag, e.getMessage());
        }
        holder.bindAndroidAuthority(rssItem.getTitle());
        holder.bindAA(rssItem.getTitle());
        // The handler captures this bind's rssItem and position, so it opens the link of the item
        // bound here even if the list changes later.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiscoverypageLayoutBAdapter.this.onArticleSelected("Android Authority", position, rssItem.getLink());
            }
        });
    }

    /**
     * The click is recorded before openSource runs, so it is counted even while the two-second
     * block skips the open.
     */
    public void onArticleSelected(String source, int position, String url) {
        trackArticleClick(source, position);
        openSource(url);
    }

    /**
     * Used for type 0; the image comes from the item's urlToImage and the title goes through
     * bindNewsApi.
     */
    public void bindImageCard(RecyclerView.ViewHolder vH, final int position) {
        final LinearViewHolder holder = (LinearViewHolder) vH;
        // Without an image URL no load is started, and any earlier image is cleared.
        cancelPendingTarget(holder.coverImage);
        if (this.items.get(position).urlToImage != null) {
            // When a URL is present, a cached bitmap skips Picasso; the URL is not compared with
            // the cached image, so whatever bitmap the item holds is shown.
            if (this.items.get(position).bitmap != null) {
                showBitmap(this.items.get(position).bitmap, holder.coverImage);
            } else {
                Target androidAuthority = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                        // Unlike the type-1 card, the full bitmap is both cached and shown.
                        DiscoverypageLayoutBAdapter.this.cacheBitmap(position, bitmap);
                        DiscoverypageLayoutBAdapter.this.showBitmap(bitmap, holder.coverImage);
                        DiscoverypageLayoutBAdapter.this.picassoTargets.remove(this);
                    }

                    @Override
                    public void onBitmapFailed(Drawable arg0) {
                        DiscoverypageLayoutBAdapter.this.picassoTargets.remove(this);
                        if (holder.loadingAnimation != null) {
                            holder.loadingAnimation.stop();
                            DiscoverypageLayoutBAdapter.this.showErrorPlaceholder(holder.coverImage);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable arg0) {
                        holder.coverImage.setScaleType(ImageView.ScaleType.CENTER);
                        holder.coverImage.setImageResource(R.drawable.progressbar_animation);
                        holder.loadingAnimation = (AnimationDrawable) holder.coverImage.getDrawable();
                        if (holder.loadingAnimation != null && !holder.loadingAnimation.isRunning()) {
                            holder.loadingAnimation.start();
                        }
                    }
                };
                Picasso.with(this.context).cancelRequest(holder.coverImage);
                // Same strong-reference rule as the other cards: the target stays in
                // picassoTargets until its load finishes.
                this.picassoTargets.add(androidAuthority);
                this.viewTargets.put(holder.coverImage, androidAuthority);
                Picasso.with(this.context).load(this.items.get(position).urlToImage).placeholder(R.drawable.progressbar_animation).resize(holder.parent.getWidth(), 0).into(androidAuthority);
            }
        } else {
            holder.coverImage.setImageDrawable(null);
        }
        holder.bindNewsApi(this.items.get(position).title);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other cards, SourceId and url are read from the list at click time
                // rather than captured at bind time, so a replaced item at this position opens the
                // new item's link.
                DiscoverypageLayoutBAdapter.this.onArticleSelected(DiscoverypageLayoutBAdapter.this.items.get(position).SourceId, position, DiscoverypageLayoutBAdapter.this.items.get(position).url);
            }
        });
    }

    /* Common part end*/

    /* Tech view method start*/
    public void bindTechReview(RecyclerView.ViewHolder vH, final int position) {

        final LinearViewHolder holder = (LinearViewHolder) vH;
        final RssItem rssItem = this.items.get(position).rssItem;
        if (DebugLog.isLoggable("TAG", Log.DEBUG)) DebugLog.debug(tag, "AA  setTechReviewView coverimageURl" + rssItem.getThumbnailURL());
        try {
            cancelPendingTarget(holder.coverImage);
            if (this.items.get(position).bitmap != null) {
                showBitmap(this.items.get(position).bitmap, holder.coverImage);
            } else {
                Picasso.with(this.context).cancelRequest(holder.coverImage);
                Target androidAuthority = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                        DiscoverypageLayoutBAdapter.this.cacheBitmap(position, bitmap);
                        DiscoverypageLayoutBAdapter.this.showBitmap(bitmap, holder.coverImage);
                        DiscoverypageLayoutBAdapter.this.picassoTargets.remove(this);
                    }

                    @Override
                    public void onBitmapFailed(Drawable arg0) {
                        DiscoverypageLayoutBAdapter.this.picassoTargets.remove(this);
                        if (holder.loadingAnimation != null) {
                            holder.loadingAnimation.stop();
                            DiscoverypageLayoutBAdapter.this.showErrorPlaceholder(holder.coverImage);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable arg0) {
                        holder.coverImage.setScaleType(ImageView.ScaleType.CENTER);
                        holder.coverImage.setImageResource(R.drawable.progressbar_animation);
                        holder.loadingAnimation = (AnimationDrawable) holder.coverImage.getDrawable();
                        if (holder.loadingAnimation != null && !holder.loadingAnimation.isRunning()) {
                            holder.loadingAnimation.start();
                        }
                    }
                };
                this.picassoTargets.add(androidAuthority);
                this.viewTargets.put(holder.coverImage, androidAuthority);
                Picasso.with(this.context).load(rssItem.getThumbnailURL()).placeholder(R.drawable.progressbar_animation)
                        .resize(holder.parent.getWidth(), 0).into(androidAuthority);
            }
        } catch (Exception e) {
            DebugLog.error(tag, e.getMessage());

        }

        // Logo and title are bound after the try block, so they appear even if setting up the
        // cover image threw.
        holder.loadSourceLogo(this.context, rssItem.getIconUrl());
        holder.bindAA(rssItem.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DiscoverypageLayoutBAdapter.this.onArticleSelected("Android Authority", position, rssItem.getLink());
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        int type = this.items.get(position).itemType;

        // Only types 0, 1 and 3 are recorded. Type 0 credits the item's SourceId, while 1 and 3
        // credit the fixed "Android Authority" name. Other types, including Facebook ads, are
        // neither logged here nor added to trackedPositions.
        if (!trackedPositions.contains(position)) {
            switch (type) {
                case 0:
                    trackedPositions.add(position);
                    // The count is incremented first so trackArticleDisplay sends the new value;
                    // the fifth counted article sends label1 "5".
                    this.analyticsStore.incrementKeyCount("article_display_count");
                    trackArticleDisplay(this.pageName, this.analyticsStore, this.items.get(position).SourceId, position);
                    break;
                case 3:
                    trackedPositions.add(position);
                    this.analyticsStore.incrementKeyCount("article_display_count");
                    trackArticleDisplay(this.pageName, this.analyticsStore, "Android Authority", position);
                    break;
                case 1:
                    trackedPositions.add(position);
                    this.analyticsStore.incrementKeyCount("article_display_count");
                    trackArticleDisplay(this.pageName, this.analyticsStore, "Android Authority", position);
                    break;
                default:
                    break;
            }
        }

        return type;
    }

    /*Tech view method end*/

    /*Common part start*/
    private void trackFacebookDisplay(String position, OfferConfigStore offerConfigStore) {
        // Label1 carries the Facebook impression count after bindFacebookAd's increment, and the
        // offer field carries the store's ad display count as text.
        PointproductAnalytics pAnalytics = newPointAnalytics();
        pAnalytics.setPlacementId("discoverypage: facebook");
        pAnalytics.setNetwork("Facebook");
        pAnalytics.setLabel1Value(offerConfigStore.getImpressionCount("facebook").intValue());
        pAnalytics.setOffer(String.valueOf(offerConfigStore.getAdDisplayCount()));
        pAnalytics.setDisplayPosition(position);
        pAnalytics.dispatch();
    }

    private void trackArticleDisplay(String pageName, OfferConfigStore offerConfigStore, String source, int position) {
        if (DebugLog.isLoggable(this.tag, Log.DEBUG)) DebugLog.debug(this.tag, "articledisplayCount" + offerConfigStore.getKeyCount("article_display_count") + " , source name" + source + " , position " + position);
        // Label1 is the running display count, label2 the page name, label3 the credited source,
        // plus the position as text.
        TwoclickAdAnalytics aAnalytics = new TwoclickAdAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction.DISCOVERY_ARTICLE_DISPLAYED);
        aAnalytics.setArticleLabel2(pageName);
        aAnalytics.setArticleLabel1(String.valueOf(offerConfigStore.getKeyCount("article_display_count")));
        aAnalytics.setArticleLabel3(source);
        aAnalytics.setDisplayPosition(String.valueOf(position));
        aAnalytics.dispatch();
    }

    public PointproductAnalytics newPointAnalytics() {
        return new PointproductAnalytics(PointproductAnalytics.PointProductActions.AD_DISPLAYED);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so it is only as stable and distinct as
        // DiscoverypageData.hashCode makes it.
        return this.items.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    private void trackArticleClick(String pageName, int position) {
        // The pageName parameter carries the article source from onArticleSelected and goes to
        // label3, while label2 uses the adapter's pageName field. The click count is incremented
        // before it is read, so the third click sends label4 "3"; label1 repeats the display
        // count.
        this.analyticsStore.incrementKeyCount("article_click_count");
        if (DebugLog.isLoggable(this.tag, Log.DEBUG)) DebugLog.debug(this.tag, "article click count" + this.analyticsStore.getKeyCount("article_click_count"));
        TwoclickAdAnalytics aAnalytics = new TwoclickAdAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction.DISCOVERY_ARTICLE_CLICKED);
        aAnalytics.setArticleLabel2(this.pageName);
        aAnalytics.setArticleLabel1(String.valueOf(this.analyticsStore.getKeyCount("article_display_count")));
        aAnalytics.setArticleLabel3(pageName);
        aAnalytics.setArticleLabel4(String.valueOf(this.analyticsStore.getKeyCount("article_click_count")));
        aAnalytics.setDisplayPosition(String.valueOf(position));
        aAnalytics.dispatch();
    }


    /**
     * Stores the bitmap on the item so later binds use it instead of loading again, at the
     * position captured when the load started. Removing the item and adding it back puts the same
     * object at the same index, so list order and size do not change.
     */
    public void cacheBitmap(int position, Bitmap bitmap) {
        DiscoverypageData dataObj = this.items.get(position);
        dataObj.bitmap = bitmap;
        this.items.remove(position);
        this.items.add(position, dataObj);
    }

    public void openSource(String source) {
        // Only the first click opens a URL; later ones return silently until the sleeping thread
        // clears the flag, and an interrupted sleep clears it early.
        if (!this.isClickBlocked) {
            this.isClickBlocked = true;
            new CustomTabsHelper(this.context).openUrl(this.context, source);
            // ignore further clicks for two seconds
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        DiscoverypageLayoutBAdapter.this.isClickBlocked = false;
                    } catch (Exception e) {
                        DiscoverypageLayoutBAdapter.this.isClickBlocked = false;
                    }
                }
            }).start();
        }
    }

    /**
     * CENTER_CROP replaces the CENTER scale type that onPrepareLoad sets for the spinner.
     */
    public void showBitmap(Bitmap bitmap, ImageView view) {
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(bitmap);
    }

    private void showErrorPlaceholder(ImageView view) {
        view.setImageResource(R.drawable.error_placeholder);
    }

    private void cancelPendingTarget(ImageView view) {
        // Cancelling by Target means the old callback will not fire onto a view that now shows
        // another item; the target also leaves picassoTargets, since no callback will remove it
        // now.
        Target previous = this.viewTargets.remove(view);
        if (previous != null) {
            Picasso.with(this.context).cancelRequest(previous);
            this.picassoTargets.remove(previous);
        }
    }

    /*common end*/

    public void replaceItem(DiscoverypageData pageData, int position) {
        // On a non-empty list the item at position is swapped; on an empty list it is only
        // inserted, which works for position 0 and throws IndexOutOfBoundsException for any other
        // position.
        if (this.items.size() != 0 ) {
            this.items.remove(position);
        }
        this.items.add(position, pageData);

    }

    public void markAdsLoaded(int itemType, int fromPosition) {
        // Sets fbAdLoadStatus to 1, which bindFacebookAd treats as hide, for each item of the
        // given type from fromPosition to the end. With fromPosition 4 and type-2 items at 3, 5
        // and 9, only 5 and 9 change. No change notification is raised here.
        for (int i = fromPosition; i < this.items.size(); i++) {
            if (this.items.get(i).itemType == itemType) {
                this.items.get(i).fbAdLoadStatus = 1;
            }
        }
    }
}
