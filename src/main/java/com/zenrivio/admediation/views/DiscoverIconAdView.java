package com.zenrivio.admediation.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.R;
import com.zenrivio.admediation.activities.DiscoveryPageActivity;
import com.zenrivio.admediation.analytics.TwoclickAdAnalytics;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.resources.AdResourceLoader;
import com.zenrivio.admediation.views.animation.IconAnimator;
import com.zenrivio.admediation.views.animation.IconBounceAnimator;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.android.b.LogFacade;

import java.util.ArrayList;

/**
 * View class for discover icon type of offer
 */
public class DiscoverIconAdView implements View.OnClickListener, NativeAdView {
    private final String TAG = DiscoverIconAdView.class.getSimpleName();
    private String imageUrl = null;
    private View view = null;

    private Context context;
    private OfferConfigStore cache;
    private String placement;
    private AdData ad;
    private AdResourceLoader animationHelper;
    private View.OnClickListener clickListener;
    private ArrayList<String> imageUrls;

    private String category;
    private String titleText;
    private String trackingId;
    private String adId;
    private String adKey;

    /**
     * ${@inheritDoc}
     */
    @Override
    public View createView(Context context, ViewGroup parent, AdData ad, Size size, String placementId) {
        if (context == null) {
            return null;
        }else {
            this.context = context;
        }
        // The ad is dereferenced with no null check, so a null ad throws here; the factory screens
        // that case first.
        this.adId = ad.getPlacementId();
        this.adKey = ad.getOfferId();
        this.placement = placementId;
        this.ad = ad;

        // The category is drawn once per createView and reused for icon, tracking id, animation
        // and the discovery page.
        category = getAnimationHelper(context).pickRandomEntry();
        return buildView(context, parent, ad, size);
    }

    /**
     * return the lazily created cache
     * @param context context of the cache
     * @return OfferConfigStore object
     */
    public OfferConfigStore getCache(Context context) {
        if (cache == null) {
            cache = new OfferConfigStore(context);
        }
        return cache;
    }

    /**
     * return the lazily created AnimationHelper
     * @param context Context of the cache
     * @return AdResourceLoader object
     */
    public AdResourceLoader getAnimationHelper(Context context) {
        if (animationHelper == null) {
            animationHelper = new AdResourceLoader(getCache(context));
        }
        return animationHelper;
    }

    /**
     * return the name of the displayed icon
     * @return String name of the icon name
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * view for the discover icon type advt
     * @param context Context of the view
     * @param parent parent ViewGroup of the view
     * @param ad AdData object
     * @param size Size of the view
     * @return View object
     */
    protected View buildView(Context context, ViewGroup parent, AdData ad, Size size) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so root layout parameters from the XML are not applied until
        // the caller attaches the view.
        view = inflater.inflate(R.layout.discover_icon_layout, null);
        RelativeLayout parentLayout = (RelativeLayout) view.findViewById(R.id.discover_icon_parent_container);
        TextView titleTextView = (TextView) view.findViewById(R.id.discover_title_text);

        // Icon, tracking id and title are picked in this order because the title is resolved from
        // the chosen tracking id.
        imageUrl = getAnimationHelper(context).pickRandomIcon(context, ad, category);
        trackingId = getAnimationHelper(context).pickWeightedByKey(category);
        titleText = getAnimationHelper(context).resolveLocalized(context, ad, trackingId);

        titleTextView.setText(titleText);

        OfferConfigStore cache = getCache(context);
        // Impressions are counted under "<offerKey>_impression_count" before tracking runs.
        cache.incrementKeyCount(adKey + "_impression_count");

        String iconName = "";
        if (imageUrl != null) {
            try {
                // Strips the extension, e.g. "star.png" gives "star"; a name without a dot makes
                // lastIndexOf return -1 and throws, so the full name is kept.
                iconName = imageUrl.substring(0, imageUrl.lastIndexOf("."));
            } catch (java.lang.StringIndexOutOfBoundsException ex) {
                iconName = imageUrl;
            }
        }

        trackDisplayed(trackingId, iconName, placement, cache);

        parentLayout.setOnClickListener(this);

        String type = getAnimationHelper(context).loadAnimation(context, ad.getOfferId(), category);

        LogFacade.logInfo(TAG, "Identified animation type " + type);

        loadAnimation(ad, view, type);

        return view;
    }

    /**
     * The argument is stored under the "offers/" extra while the field category goes under
     * "category"; onClick passes the title text as the argument.
     */
    protected void openDiscoveryPage(String category) {
        Intent intent = new Intent(getContext(), DiscoveryPageActivity.class);
        // NEW_TASK is needed because the context may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("offers/", category);
        intent.putExtra("category", this.category);
        getContext().startActivity(intent);
    }

    public Context getContext() {
        return context;
    }

    /**
     * track display analytics
     *
     * @param trackingId    tracking id
     * @param iconName      displayed icon name
     * @param placementId   display position of the ad
     * @param cache         OfferConfigStore object
     */
    private void trackDisplayed(String trackingId, String iconName, String placementId, OfferConfigStore cache) {
        TwoclickAdAnalytics analytics = new TwoclickAdAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction.TWOCLICK_AD_DISPLAYED);
        analytics.setPlacementId(adId);
        analytics.setAdLabel3(iconName);
        analytics.setDisplayPosition(placementId);
        analytics.setAdLabel2(trackingId);
        analytics.setAdLabel1(cache.getImpressionCount(adKey).toString());

        analytics.dispatch();
    }

    /**
     * track click analytics
     *
     * @param trackingId    tracking id
     * @param iconName      displayed icon name
     * @param placementId   display position of the ad
     * @param cache         OfferConfigStore object
     */
    private void trackClicked(String trackingId, String iconName, String placementId, OfferConfigStore cache) {
        TwoclickAdAnalytics analytics = new TwoclickAdAnalytics(TwoclickAdAnalytics.TwoclickAdAnalyticsAction.TWOCLICK_AD_CLICKED);
        analytics.setPlacementId(adId);
        analytics.setAdLabel3(iconName);
        analytics.setDisplayPosition(placementId);
        analytics.setAdLabel2(trackingId);
        analytics.setAdLabel4(cache.getClickCount(adKey).toString());
        analytics.setAdLabel1(cache.getImpressionCount(adKey).toString());
        analytics.dispatch();
    }

    /**
     * load the animation to the view type
     * @param ad ad to be animated
     * @param view view object for the ad
     * @param type type of animation
     */
    private void loadAnimation(AdData ad, View view, String type) {
        // Only "drawable" and "bounce" start an animation; any other type leaves the static view.
        // A null type throws here.
        if (type.equals("drawable")) {
            imageUrls = getAnimationHelper(context).loadIconList(context, ad.getOfferId(), category);
            // Icon lists are loaded now but the animator starts in a scheduled task; the first
            // icon then replaces imageUrl, changing what later click tracking reports.
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    if (imageUrls.size() > 0) {
                        imageUrl = imageUrls.get(0);
                        IconAnimator animator = new IconAnimator(context);

                        animator.startAnimation(ad, view, imageUrls);
                    }
                }
            });
        } else if (type.equals("bounce")) {
            final ArrayList<String> list = getAnimationHelper(context).loadIconList(context, ad.getOfferId(), category);

            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    if (list.size() > 0) {
                        imageUrl = list.get(0);
                        IconBounceAnimator animator = new IconBounceAnimator(context);
                        // The bounce animation runs three steps.
                        animator.setStepCount(3);
                        animator.bindIcon(ad, view, imageUrl);
                    }
                }
            });

        }
    }

    /**
     * click event when user clicks the view
     * @param view view which is clicked
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.discover_icon_parent_container) {
            // Only the click count is raised here, so the impression count sent with the click is
            // not changed by clicking.
            getCache(context).incrementClickCountOnly(adKey);

            String iconName = "";

            if (getImageUrl() != null) {
                try {
                    iconName = getImageUrl().substring(0, getImageUrl().lastIndexOf("."));
                } catch (java.lang.StringIndexOutOfBoundsException ex) {
                    iconName = getImageUrl();
                }
            }

            trackClicked(trackingId, iconName, placement, getCache(context));

            // The page is opened with the localized title text as its first argument, not with the
            // category.
            openDiscoveryPage(titleText);

            // The listener is only called here; nothing in this class sets it, so it stays null
            // unless assigned elsewhere.
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        }
    }
}
