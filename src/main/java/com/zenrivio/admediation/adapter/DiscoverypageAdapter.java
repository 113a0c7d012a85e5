package com.zenrivio.admediation.adapter;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.dataManager.RssItem;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.viewholder.FacebookViewHolder;
import com.zenrivio.admediation.viewholder.LinearViewHolder;
import com.zenrivio.admediation.viewholder.RelativeViewHolder;
import com.zenrivio.android.b.LogFacade;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DiscoverypageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String tag = DiscoverypageAdapter.class.getSimpleName();
    private ArrayList<DiscoverypageData> items;
    private Context context;
    private ArrayList<Target> pendingTargets;
    private String pageName;
    private boolean refreshing = false;
    private Set<Integer> countedPositions = new HashSet<>();
    private Map<RecyclerView.ViewHolder, Target> holderTargets = new HashMap<>();

    /**
     * @param items Data that populates the list
     */
    public DiscoverypageAdapter(Context context, ArrayList<DiscoverypageData> items, String pageName) {
        this.items = items;
        this.context = context;
        this.pageName = pageName;
        pendingTargets = new ArrayList<>();

    }

    /**
     * This method creates different RecyclerView.ViewHolder objects
     * based on the item view type
     *
     * @param parent   ViewGroup container for the item
     * @param viewType type of the view to be inflated
     * @return view holder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolderResult = null;
        // Types 0 and 3 share the article layout and holder. Type 2 has no return of its own and
        // falls through to default, which returns the Facebook holder. Any other type returns
        // null.
        switch (viewType) {
            //Display article (0) or rss article (3)
            case 0:
            case 3:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item, parent, false);
                viewHolderResult = new LinearViewHolder(view, parent);
                return viewHolderResult;

            // Display daily deal item

            case 1:
                View ddealView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dailydeal_item, parent, false);
                viewHolderResult = new RelativeViewHolder(ddealView, parent);
                return viewHolderResult;


            // Display Items from facebook adview
            case 2:
                View fbView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_item, parent, false);
                viewHolderResult = new FacebookViewHolder(fbView);

            default:
                return viewHolderResult;

        }

    }


    /**
     * This method calls particular bind method based on holder type
     *
     * @param holder RecyclerView.ViewHolder object to be populated
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This dispatches on the holder's own view type, which was taken from getItemViewType when
        // the holder was created. The casts in each branch rely on the holder classes chosen in
        // onCreateViewHolder.
        switch (getHolderType(holder)) {

            case 0:

                bindArticle(holder, position);
                break;

            case 3:
                bindRssArticle(holder, position);
                break;

            case 2:
                bindFacebookAd(position, (FacebookViewHolder) holder);
                break;

            case 1:
                bindDailyDeal(position, (RelativeViewHolder) holder);
                break;
        }


    }

    /**
     * This method gets item view type for different holder
     *
     * @param holder : RecyclerView.ViewHolder
     * @return type of holder
     */
    public int getHolderType(RecyclerView.ViewHolder holder) {
        return holder.getItemViewType();
    }

    /**
     * This method populates RecyclerView.ViewHolder with data
     *
     * @param position Index at which data to be populated
     * @param holder   holder object to be populated
     */
    public void bindDailyDeal(final int position, final RelativeViewHolder holder) {
        final RssItem rssItem = items.get(position).rssItem;
        if (LogFacade.isLoggable("TAG", Log.DEBUG)) {
            LogFacade.logDebug(tag, " title " + rssItem.getTitle() + "  " + "Deals coverimageURl" + items.get(position).urlToImage);
        }
        // A bitmap cached by attachBitmap is shown directly, so scrolling back does not reload the
        // image.
        cancelPendingTarget(holder);
        if (items.get(position).bitmap != null) {
            holder.showCover(context, items.get(position).bitmap);

        } else {

            // A recycled holder may still have a request running for an earlier position. It is
            // cancelled before starting a new load.
            Picasso.with(context).cancelRequest(holder.coverImage);
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.applyCoverMargins(context);
                    showCoverImage(bitmap, holder.coverImage, position, holder.parent);
                    // The target removes itself from the pending list only after the cover has
                    // been shown.
                    pendingTargets.remove(this);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    holder.stopLoading();
                    pendingTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    holder.startLoading();
                }
            };

            // Picasso holds Target instances only weakly, so this list keeps the anonymous target
            // alive until its bitmap arrives. Without it the target could be collected and the
            // callback lost. It is removed once the load succeeds or fails.
            pendingTargets.add(target);
            holderTargets.put(holder, target);
            // The thumbnail request is built from the parent's current width.
            Picasso.with(context).load(rssItem.getThumbnailURL()).placeholder(R.drawable.progressbar_animation).resize(holder.parent.getWidth(), 0).into(target);
        }

        holder.loadSourceLogo(context, rssItem.getIconUrl());
        holder.bindAndroidAuthority(rssItem.getTitle());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Daily deals are always reported under the fixed source label used for rss items,
                // whatever the feed is.
                handleItemClick("Android Authority", position, rssItem.getLink());

            }
        });
    }

    /**
     * This method calls bindAd of FacebookViewHolder
     *
     * @param position     index at which data to be populated
     * @param fbViewHolder FacebookViewHolder
     */
    public void bindFacebookAd(final int position, FacebookViewHolder fbViewHolder) {

        NativeAd fbAd = items.get(position).ad;

        // A status of -1 shows the loading state and 1 hides the ad. Any other value binds the
        // native ad. markAdsLoaded sets the value 1.
        if (items.get(position).fbAdLoadStatus == -1) {
            fbViewHolder.showLoading();
        } else if (items.get(position).fbAdLoadStatus == 1) {
            fbViewHolder.hideAd();
        } else {
            fbViewHolder.bindAd(fbAd, context, position);
            //add point product analytics
            if (!countedPositions.contains(position)) {
                countedPositions.add(position);
                OfferConfigStore adCounter = createCounter();
                adCounter.incrementImpressionCount("facebook");

                trackFacebookDisplay(String.valueOf(position), adCounter);

                //revenue tracking for facebook
                String label = adCounter.getFacebookMappedId(context, "discoverypage");
                AppsFlyerRevenueReporter appsFlyerClient = new AppsFlyerRevenueReporter();
                appsFlyerClient.trackAdImpression(context, "discoverypage: facebook", label);
            }
        }

    }


    /**
     * This method populates data for the article layout
     *
     * @param holder   holder object to be populated
     * @param position index at which data to be populated
     */
    public void bindArticle(RecyclerView.ViewHolder holder, final int position) {
        final LinearViewHolder facebookViewHolder = (LinearViewHolder) holder;
        if (LogFacade.isLoggable("TAG", Log.DEBUG)) {
            LogFacade.logDebug(tag, "Title " + items.get(position).title + "   " + "coverimageURl " + items.get(position).urlToImage);
        }
        // An article without an image URL starts no load and clears any earlier cover.
        cancelPendingTarget(facebookViewHolder);
        if (items.get(position).urlToImage != null) {
            if (items.get(position).bitmap != null) {
                facebookViewHolder.showCover(context, items.get(position).bitmap);
            } else {

                // The target is created before the old request is cancelled. Only the image view's
                // request is cancelled, not this new target.
                final Target target = createTarget(facebookViewHolder, position);

                Picasso.with(context).cancelRequest(facebookViewHolder.coverImage);

                pendingTargets.add(target);
                holderTargets.put(facebookViewHolder, target);
                Picasso.with(context).load(items.get(position).urlToImage).placeholder(R.drawable.progressbar_animation).into(target);
            }
        } else {
            facebookViewHolder.coverImage.setImageDrawable(null);
        }

        facebookViewHolder.bindNewsApi(items.get(position).title);

        facebookViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The item is looked up again at click time, so a replaced item at this position
                // supplies its current source and url.
                handleItemClick(items.get(position).SourceId, position, items.get(position).url);
            }
        });

    }


    /**
     * This method populates data for the rss article layout
     *
     * @param holder   holder object to be populated
     * @param position index at which data to be populated
     */
    public void bindRssArticle(RecyclerView.ViewHolder holder, final int position) {

        final LinearViewHolder viewHolder = (LinearViewHolder) holder;
        final RssItem rssItem = items.get(position).rssItem;

        if (LogFacade.isLoggable("TAG", Log.DEBUG)) {
            LogFacade.logDebug(tag, " Title " + rssItem.getTitle() + "  " + "AA coverimageURl " + rssItem.getThumbnailURL());
        }
        cancelPendingTarget(viewHolder);
        if (items.get(position).bitmap != null) {
            viewHolder.showCover(context, items.get(position).bitmap);

        } else {
            Picasso.with(context).cancelRequest(viewHolder.coverImage);
            Target target = createTarget(viewHolder, position);
            pendingTargets.add(target);
            holderTargets.put(viewHolder, target);
            Picasso.with(context).load(rssItem.getThumbnailURL()).placeholder(R.drawable.progressbar_animation).resize(viewHolder.parent.getWidth(), 0).into(target);
        }

        viewHolder.loadSourceLogo(context, rssItem.getIconUrl());
        viewHolder.bindAndroidAuthority(rssItem.getTitle());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handleItemClick("Android Authority", position, rssItem.getLink());

            }
        });

    }

    /**
     * This method sends click event tracking and opens the item url
     *
     * @param SourceId source name
     * @param url      url to open
     */
    public void handleItemClick(String SourceId, int position, String url) {
        // Tracking runs before the url is opened. Because of this, a click swallowed by the
        // refresh guard is still counted.
        trackArticleClick(SourceId, position);
        requestRefresh(url);
    }

    private void cancelPendingTarget(RecyclerView.ViewHolder holder) {
        Target old = holderTargets.remove(holder);
        if (old != null) {
            Picasso.with(context).cancelRequest(old);
            pendingTargets.remove(old);
        }
    }

    /**
     * Create a new Target instance that changes height of cover image on load
     *
     * @param holder   LinearViewHolder object
     * @param position index at which data to be populated
     * @return target for the image request
     */
    private Target createTarget(final LinearViewHolder holder, final int position) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                holder.applyCoverMargins(context);
                showCoverImage(bitmap, holder.coverImage, position, holder.parent);
                pendingTargets.remove(this);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                holder.stopLoading();
                pendingTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                holder.startLoading();
            }
        };

        return target;
    }

    /**
     * This method sets coverImage bitmap to imageview
     *
     * @param bitmap     loaded cover bitmap
     * @param coverImage image view showing the cover
     * @param position   index at which data to be populated
     */

    public void showCoverImage(Bitmap bitmap, ImageView coverImage, int position, ViewGroup container) {
        // Order matters here. The bitmap is cached on the item first so later binds reuse it. The
        // view is then resized and the bitmap set last.
        coverImage.setVisibility(View.VISIBLE);
        attachBitmap(position, bitmap);
        // fitCoverImage changes the layout params of the same view and returns it.
        coverImage = fitCoverImage(context, container, bitmap, coverImage);
        coverImage.setImageBitmap(bitmap);
    }

    /**
     * @return Instance of OfferConfigStore
     */
    private OfferConfigStore createCounter() {
        return new OfferConfigStore(context);
    }

    @Override
    public int getItemViewType(int position) {
        int itemViewType = items.get(position).itemType;
        // RecyclerView calls getItemViewType many times per position, so this set makes each
        // position's display event fire only once for the life of the adapter. Type 2 is left out
        // here because bindFacebookAd counts those positions itself in the same set. Entries are
        // never removed, so a position whose item is replaced later is not counted again.
        if (!countedPositions.contains(position)) {
            OfferConfigStore adCounter = createCounter();
            switch (itemViewType) {
                case 0:
                    countedPositions.add(position);
                    adCounter.incrementKeyCount("article_display_count");
                    trackArticleDisplay(pageName, adCounter, items.get(position).SourceId, position);
                    break;
                case 3:
                    countedPositions.add(position);
                    adCounter.incrementKeyCount("article_display_count");
                    trackArticleDisplay(pageName, adCounter, "Android Authority", position);
                    break;
                case 1:
                    countedPositions.add(position);
                    adCounter.incrementKeyCount("article_display_count");
                    trackArticleDisplay(pageName, adCounter, "Android Authority", position);
            }
        }
        return itemViewType;
    }

    /**
     * Send Display Impression for ads for Faceboook network
     *
     * @param displayPosition display position of the ad
     */
    private void trackFacebookDisplay(String displayPosition, OfferConfigStore adCounter) {
        PointproductAnalytics pointProductAnalytics = createPointproductAnalytics();
        pointProductAnalytics.setPlacementId("discoverypage: facebook");
        pointProductAnalytics.setNetwork("Facebook");
        pointProductAnalytics.setLabel1Value(adCounter.getImpressionCount("facebook").intValue());
        pointProductAnalytics.setOffer(String.valueOf(adCounter.getAdDisplayCount()));
        pointProductAnalytics.setDisplayPosition(displayPosition);
        pointProductAnalytics.dispatch();
    }

    /**
     * Send display impression for Articles
     *
     * @param pageName       Page name in which the article is
     * @param adCounter      Instance of the OffeConfigStore
     * @param articleLabel3  SourceId of the article
     * @param displayPostion Display position for the article
     */
    private void trackArticleDisplay(String pageName, OfferConfigStore adCounter, String articleLabel3, int displayPostion) {
        TwoclickAdAnalytics twoclickAdAnalytics = createTwoclickAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction.DISCOVERY_ARTICLE_DISPLAYED);
        twoclickAdAnalytics.setArticleLabel2(pageName);
        // The first label is the running display total after this display's increment.
        twoclickAdAnalytics.setArticleLabel1(String.valueOf(adCounter.getKeyCount("article_display_count")));
        twoclickAdAnalytics.setArticleLabel3(articleLabel3);
        twoclickAdAnalytics.setDisplayPosition(String.valueOf(displayPostion));
        twoclickAdAnalytics.dispatch();
    }

    /**
     * @param twoclickAdAnalyticsAction Action to be sent in the analytics
     * @return Instance of the twoclickAdAnalytics
     */
    private TwoclickAdAnalytics createTwoclickAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction twoclickAdAnalyticsAction) {
        return new TwoclickAdAnalytics(twoclickAdAnalyticsAction);

    }

    /**
     * Create analytics for Points Product
     *
     * @return Instance of PointProductAnalytics
     */
    private PointproductAnalytics createPointproductAnalytics() {
        return new PointproductAnalytics(PointproductAnalytics.PointProductActions.AD_DISPLAYED);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode, so two items with equal hashes share an id.
        return items.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This method replaces old data with new one inside ArrayList
     *
     * @param data     DiscoverypageData object contains data to be populated
     * @param position index at which data to be replaced
     */
    public void replaceItem(DiscoverypageData data, int position) {
        // On an empty list the new item is only inserted. Otherwise the item at position is
        // replaced. position must be a valid index, or equal to 0 when the list is empty, or
        // ArrayList throws.
        if (items.size() != 0) {
            items.remove(position);
        }

        items.add(position, data);
    }

    /**
     * This method update the status of loaded Facebook ads
     *
     * @param itemType type of the ad to be marked as loaded
     * @param position position from where items update should start.
     */
    public void markAdsLoaded(int itemType, int position) {
        // Every item of the given type from position to the end is marked, not just the first
        // match.
        for (int i = position; i < items.size(); i++) {
            if (items.get(i).itemType == itemType) {
                items.get(i).fbAdLoadStatus = 1;
            }
        }
    }

    /**
     * Send click analytics for article
     *
     * @param articleLabel3  SourceId of the article
     * @param displayPostion Display postion of the article
     */
    private void trackArticleClick(String articleLabel3, int displayPostion) {
        OfferConfigStore adCounter = new OfferConfigStore(context);
        adCounter.incrementKeyCount("article_click_count");
        if (LogFacade.isLoggable(tag, Log.DEBUG)) {
            LogFacade.logInfo(tag, "article click count" + adCounter.getKeyCount("article_click_count"));
        }

        TwoclickAdAnalytics twoclickAdAnalytics = createTwoclickAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction.DISCOVERY_ARTICLE_CLICKED);
        twoclickAdAnalytics.setArticleLabel2(pageName);
        // A click reports the stored display total together with the click total that was just
        // incremented.
        twoclickAdAnalytics.setArticleLabel1(String.valueOf(adCounter.getKeyCount("article_display_count")));
        twoclickAdAnalytics.setArticleLabel3(articleLabel3);
        twoclickAdAnalytics.setArticleLabel4(String.valueOf(adCounter.getKeyCount("article_click_count")));
        twoclickAdAnalytics.setDisplayPosition(String.valueOf(displayPostion));
        twoclickAdAnalytics.dispatch();

    }

    /**
     * This method replaces a DiscoverypageData object with new object
     * after attaching loaded bitmap
     *
     * @param position index at which data to be populated
     * @param bitmap   bitmap to attach with the object
     */
    private void attachBitmap(int position, Bitmap bitmap) {
        // The same object is removed and put back at the same index, so the list order and its
        // size are unchanged.
        DiscoverypageData data = items.get(position);
        data.bitmap = bitmap;
        items.remove(position);
        items.add(position, data);
    }

    /**
     * Opens the url, ignoring further calls for two seconds afterwards
     */

    public void requestRefresh(String url) {

        // Only one url opens per two-second window. Other calls in that window do nothing.
        if (!refreshing) {

            refreshing = true;
            CustomTabsHelper helper = new CustomTabsHelper(context);

            helper.openUrl(context, url);

            // The flag is cleared on a background thread after a two-second sleep. It is also
            // cleared if the sleep is interrupted, so the guard never stays set.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        refreshing = false;

                    } catch (Exception e) {
                        refreshing = false;

                    }
                }
            });
            thread.start();

        }

    }

    /**
     * Set attribute of the cover image view
     *
     * @param context   context used for unit conversion and resources
     * @param container parent whose measured width the cover fills
     * @param bitmap    cover bitmap whose aspect ratio is kept
     * @param imageView image view to be resized
     * @return the resized image view
     */
    public static ImageView fitCoverImage(Context context, ViewGroup container, Bitmap bitmap, ImageView imageView) {

        int coverHeight = AdUtils.dpToPx(bitmap.getHeight(), context);
        int coverWidth = AdUtils.dpToPx(bitmap.getWidth(), context);

        // The usable width is the container's measured width minus the cover margin, which is
        // converted from dp to px. It depends on the container having been measured already.
        double containerWidth = (double) container.getMeasuredWidth() -
                AdUtils.dpToPx(context.getResources().getInteger(R.integer.coverimage_margin), context);

        imageView.getLayoutParams().width = (int) Math.floor(containerWidth);
        // Height keeps the bitmap's aspect ratio at the new width. Example: a bitmap converting to
        // 400 by 200 px in a 1000 px container gives ceil(200 * (1000 / 400)) - 1 = 499. The
        // division is done in double so the ratio is not truncated.
        imageView.getLayoutParams().height = (int) Math.ceil(coverHeight * (containerWidth / coverWidth)) - 1;

        return imageView;
    }

}
