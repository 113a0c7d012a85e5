/*
 * Shows a scrollable feed that mixes source entries, RSS and deal items and native ad slots, built
 * from configured category lists and filled in stages. onCreate calls loadData, which builds the
 * feed with buildFeed; when no source data exists yet it starts a sync service and retries
 * refreshContent once after 6000 ms. refreshContent rebuilds the feed, swaps source slots for
 * stored items, preloads the first images, attaches one of two adapters and requests native ads,
 * which fillAdSlots later places into the ad slots. Image callbacks, ad loads and ad failures
 * share the loadedCount counter: the list appears when it reaches getAdLimit(), or after a fixed
 * 4000 ms delay, whichever comes first.
 */
package com.zenrivio.admediation.activities;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.resources.ResourceIds;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdNetworkHandler;
import com.zenrivio.admediation.adapter.DiscoverypageAdapter;
import com.zenrivio.admediation.adapter.DiscoverypageLayoutBAdapter;
import com.zenrivio.admediation.analytics.FBAnalytics;
import com.zenrivio.admediation.analytics.GeneralAnalytics;
import com.zenrivio.admediation.cache.AdStoreSelector;
import com.zenrivio.admediation.dataManager.DiscoverypageData;
import com.zenrivio.admediation.dataManager.RssItem;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.admediation.service.DiscoverDataSynchService;
import com.zenrivio.admediation.utils.AdUtils;
import com.zenrivio.admediation.utils.NewsPrefKeys;
import com.zenrivio.admediation.utils.PreCachingLayoutManager;
import com.zenrivio.admediation.utils.ScreenUtils;
import com.zenrivio.android.b.LogFacade;
import com.zenrivio.android.configurations.core.ConfigurationHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryPageActivity extends Activity implements View.OnClickListener, AdNetworkHandler.NetworkListener {
    private final String tag = DiscoveryPageActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private ImageView progressBar;
    private TextView loadingText;
    /**
     * Only one of the two adapters is created per refresh, chosen by getLayoutName; the other
     * field stays null or keeps an older instance.
     */
    private DiscoverypageAdapter layoutAAdapter;
    private DiscoverypageLayoutBAdapter layoutBAdapter;
    private OfferConfigStore sourcePrefs;
    private String category;
    private long requestStartTime;

    private TextView header;
    private ImageView backArrow;
    private RelativeLayout bottomButton;
    private View errorPage;

    /**
     * The feed list handed to the adapter at construction; fillSourceSlots edits it in place
     * before the adapter is built.
     */
    private ArrayList<DiscoverypageData> discoverItems;
    /**
     * Index where the next scan for ad slots starts, so a fresh ad batch resumes at the slot where
     * the previous batch ran out.
     */
    private int lastAdPosition = 0;
    /**
     * Counts finished image loads plus ad load and fail callbacks; showContent fires when it
     * equals getAdLimit(), so an overshoot past that value never triggers it again.
     */
    private int loadedCount = 0;

    /**
     * Created in a field initializer with the activity as context; its receiver exists only after
     * setListener runs in onCreate.
     */
    private SystemDialogWatcher dialogWatcher = new SystemDialogWatcher(this);

    /**
     * Posted by scheduleRetry; runs refreshContent on the main looper after the sync service has
     * had time to store data.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            refreshContent();
        }
    };

    /**
     * Fallback that reveals the list after a fixed delay even if fewer than getAdLimit() load
     * callbacks arrive.
     */
    Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showContent();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.discoverypage);
        bindViews();
        // Must be read before loadData, because buildFeed uses it to pick the "_header" and
        // "_looper" configuration keys.
        category = getIntent().getStringExtra("category");
        loadData();
        trackPageView(category);
        header.setText(getIntent().getStringExtra("offers/"));
        bottomButton.setOnClickListener(this);
        backArrow.setOnClickListener(this);

        // A home-key close-system-dialogs broadcast finishes the page; the recent-apps reason is
        // received but ignored.
        dialogWatcher.setListener(new SystemDialogListener() {
            @Override
            public void onHomeKey() {
                finish();
            }

            @Override
            public void onRecentApps() {
                // No-op
            }
        });
    }

    public ArrayList<DiscoverypageData> getDiscoverItems() {
        return discoverItems;
    }

    /**
     * Without a network the error page shows and nothing is built. With a network, a null feed
     * means no source data was stored yet (buildFeed also sets the sync flag), so a one-time retry
     * is scheduled; otherwise refreshContent rebuilds the feed and shows it.
     */
    public void loadData() {
        if (isNetworkAvailable()) {
            discoverItems = buildFeed(category, this);
            showLoading();
            if (getDiscoverItems() == null) {
                scheduleRetry();
            } else {
                refreshContent();
            }
        } else {
            showError(errorPage, getStringById(ResourceIds.StringIds.no_internet_connection));
        }
    }

    /**
     * Random.nextInt throws on a size of zero, so callers check hasItems first.
     */
    private int pickRandomIndex(ArrayList<RssItem> items) {
        Random randomGenerator = new Random();
        return randomGenerator.nextInt(items.size());
    }

    /**
     * Sets a shared preference flag that buildFeed raises when no successful sources are recorded.
     */
    private void requestDataSync() {
        ConfigurationHolder.getPreferences().putBoolean("IS_DISCOVER_DATA_SYNCHING_REQUIRED", true);
    }

    private ArrayList<RssItem> loadRssItems(Context context, String key) {
        return (ArrayList<RssItem>) AdUtils.loadObject(context, key);
    }

    public HashMap<String, Integer> loadNewsSources(Context context) {
        return AdUtils.getSourceWeights(context, "newsAPI_sources");
    }

    /**
     * Type 2 marks an ad slot that fillAdSlots later fills with a native ad.
     */
    private void addAdPlaceholder(ArrayList<DiscoverypageData> feed) {
        DiscoverypageData data = new DiscoverypageData();
        data.itemType = 2;
        feed.add(data);
    }

    private boolean hasItems(ArrayList<RssItem> items) {
        return items != null && items.size() != 0;
    }

    private boolean containsSource(Set<String> sources, String sourceName) {
        return sources != null && sources.contains(sourceName);
    }

    /**
     * type is 3 for news and review RSS items and 1 for deal items, matching the cases
     * preloadImages reads thumbnails for.
     */
    private void addRssItem(RssItem item, ArrayList<DiscoverypageData> feed, int type) {
        DiscoverypageData data = new DiscoverypageData();
        data.itemType = type;
        data.rssItem = item;
        feed.add(data);
    }

    /**
     * Adds a type 0 placeholder naming a source only when that source is in the given set;
     * otherwise the feed slot is skipped silently.
     */
    private void addSourceItem(Set<String> sources, ArrayList<DiscoverypageData> feed, String selected) {
        if (containsSource(sources, selected)) {
            DiscoverypageData data = new DiscoverypageData();
            data.itemType = 0;
            data.SourceId = selected;
            feed.add(data);
        }
    }

    public String readConfig(String key) {
        return ConfigurationHolder.getRepository().getString(key);
    }

    /**
     * Reads a configuration string as a JSON object and returns its "categories" array as strings;
     * on a parse error it logs and returns whatever was collected, possibly an empty list.
     */
    public ArrayList<String> parseCategories(Context context, String key) {
        ArrayList<String> categories = new ArrayList<>();
        String json = readConfig(key);
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("categories");
            for (int i = 0; i < arr.length(); i++) {
                categories.add(arr.getString(i));
            }
        } catch (JSONException e) {
            LogFacade.logVerbose(tag, "exception" + e.getMessage());
        }
        return categories;
    }

    public long getMaxItemCount() {
        return ConfigurationHolder.getRepository().getLong(NewsPrefKeys.numberOfItemsInListView);
    }

    /**
     * Header categories come first, then the looper list is repeated to pad toward the configured
     * count. Example: header [a], looper [x, y], max 7: after one pass size 3 leaves 4 > 2, so
     * loop again; size 5 leaves 2, so x and y are added, giving 7. The looper is always appended
     * at least once, so a small max can leave the list longer than max; an empty looper stops
     * after one pass.
     */
    public ArrayList<String> buildCategoryOrder(Context context, String category) {
        ArrayList<String> order = new ArrayList<>();
        order.addAll(parseCategories(context, category + "_header"));

        ArrayList<String> looper = new ArrayList<>();
        looper.addAll(parseCategories(context, category + "_looper"));

        long maxCount = getMaxItemCount();
        // Repeat the looper entries until the list reaches the configured size
        while (true) {
            order.addAll(looper);
            // The long maximum is narrowed to int before subtracting the current size.
            int sizeDiff = (int) maxCount - order.size();
            // Keeps appending whole looper copies while more than one full copy still fits.
            if (sizeDiff > looper.size() && !looper.isEmpty()) {
                continue;
            }
            // A negative gap means the list already passed the maximum, so only a positive partial
            // copy is added.
            if (sizeDiff >= 0) {
                order.addAll(looper.subList(0, Math.min(sizeDiff, looper.size())));
            }
            break;
        }
        return order;
    }

    /**
     * Merges the three stored RSS lists into one pool; any key with nothing stored is skipped.
     */
    private ArrayList<RssItem> collectRssItems(Context context) {
        ArrayList<RssItem> items = new ArrayList<>();

        ArrayList<RssItem> list = loadRssItems(context, "AA_NEWS");
        if (list != null) {
            items.addAll(list);
        }

        ArrayList<RssItem> bestList = loadRssItems(context, "AA_BEST");
        if (bestList != null) {
            items.addAll(bestList);
        }

        ArrayList<RssItem> reviewList = loadRssItems(context, "AA_REVIEW");
        if (reviewList != null) {
            items.addAll(reviewList);
        }
        return items;
    }

    /**
     * Returns null, after raising the sync flag, when neither success-source set has entries.
     * Otherwise each category name picks one entry: "news" prefers a weighted source present in
     * googleSources and falls back to a random RSS item; "Tech Review" and "Daily Deal" prefer RSS
     * or deal items and fall back to a weighted source. "FB Ad" adds an ad slot unless the
     * previous entry is already one. Unknown names add nothing, so the feed can be shorter than
     * the order list.
     */
    public ArrayList<DiscoverypageData> buildFeed(String category, Context context) {
        ArrayList<DiscoverypageData> feed = null;

        OfferConfigStore prefs = getSourcePrefs();
        Set<String> googleSources = prefs.getNewsSuccessSources();
        // This set only takes part in the emptiness check below; entries are placed only from
        // googleSources.
        Set<String> fbWebSources = prefs.getTechSuccessSources();

        if ((googleSources != null && googleSources.size() != 0) || (fbWebSources != null && fbWebSources.size() != 0)) {
            ArrayList<RssItem> rssItems = collectRssItems(context);
            ArrayList<RssItem> dealItems = loadRssItems(context, "AA_DEALS");
            HashMap<String, Integer> sourceWeights = loadNewsSources(context);
            ArrayList<String> order = buildCategoryOrder(context, category);
            feed = new ArrayList<>();
            for (int i = 0; i < order.size(); i++) {
                String currentCategory = order.get(i);
                if (currentCategory.equalsIgnoreCase("news")) {
                    String selectedSource = AdUtils.pickWeightedSource(sourceWeights);
                    if (containsSource(googleSources, selectedSource)) {
                        addSourceItem(googleSources, feed, selectedSource);
                    } else if (hasItems(rssItems)) {
                        int randomIndex = pickRandomIndex(rssItems);
                        addRssItem(rssItems.get(randomIndex), feed, 3);
                        // Removing the drawn item keeps the same RSS item from appearing twice in
                        // one feed.
                        rssItems.remove(randomIndex);
                    }
                } else if (currentCategory.equalsIgnoreCase("Tech Review")) {
                    if (hasItems(rssItems)) {
                        int randomIndex = pickRandomIndex(rssItems);
                        addRssItem(rssItems.get(randomIndex), feed, 3);
                        rssItems.remove(randomIndex);
                    } else {
                        addSourceItem(googleSources, feed, AdUtils.pickWeightedSource(sourceWeights));
                    }
                } else if (currentCategory.equalsIgnoreCase("Daily Deal")) {
                    if (hasItems(dealItems)) {
                        int randomIndex = pickRandomIndex(dealItems);
                        addRssItem(dealItems.get(randomIndex), feed, 1);
                        dealItems.remove(randomIndex);
                    } else {
                        addSourceItem(googleSources, feed, AdUtils.pickWeightedSource(sourceWeights));
                    }
                } else if (currentCategory.equalsIgnoreCase("FB Ad")) {
                    // Prevents two adjacent ad slots; an empty feed always takes the slot.
                    if (feed.size() > 0 && feed.get(feed.size() - 1).itemType != 2) {
                        addAdPlaceholder(feed);
                    } else if (feed.size() == 0) {
                        addAdPlaceholder(feed);
                    }
                }
            }
        } else {
            requestDataSync();
        }
        return feed;
    }

    public String getStringById(int key) {
        return getString(key);
    }

    private void bindViews() {
        errorPage = findViewById(R.id.errorpage);
        progressBar = (ImageView) findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        loadingText = (TextView) findViewById(R.id.text_loading);

        View head = findViewById(R.id.action_bar);
        header = (TextView) head.findViewById(R.id.header);
        backArrow = (ImageView) head.findViewById(R.id.back_arrow);
        bottomButton = (RelativeLayout) findViewById(R.id.bottom_btn);
    }

    /**
     * The drawable resource is cast to AnimationDrawable, so it must be a frame animation for
     * start() to work.
     */
    public void showLoading() {
        errorPage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setImageResource(R.drawable.progressbar_animation);
        final AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getDrawable();
        frameAnimation.start();
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Starts the sync service and re-runs refreshContent once after 6000 ms; refreshContent itself
     * does not retry, so if the feed is still empty it shows the no-content error.
     */
    private void scheduleRetry() {
        startService(new Intent(this, DiscoverDataSynchService.class));
        runDelayed(6000, retryRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume but unregistered only in onDestroy.
        dialogWatcher.register();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        lastAdPosition = 0;
        loadedCount = 0;
        refreshContent();
    }

    /**
     * Rebuilds the feed from current stored data. The reveal timer is posted before images and ads
     * are requested, so the list shows within 4000 ms whatever the outcome. The adapter must exist
     * and be attached before requestNativeAds, because the ad callbacks write into it by position.
     */
    public void refreshContent() {
        discoverItems = buildFeed(category, this);
        if (getDiscoverItems() == null || getDiscoverItems().size() == 0) {
            showError(errorPage, getStringById(ResourceIds.StringIds.no_content_available));
            return;
        }
        fillSourceSlots();
        runDelayed(4000, showRunnable);
        preloadImages();
        createAdapter();
        setupLayoutManager();
        attachAdapter();
        requestNativeAds();
    }

    public void showContent() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }

    /**
     * Extra layout space of twice the screen height makes the layout manager lay out rows beyond
     * the visible area ahead of scrolling.
     */
    private void setupLayoutManager() {
        PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setExtraLayoutSpace(ScreenUtils.getScreenHeight(this) * 2);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Any configured value other than "Layout A" selects the layout B adapter.
     */
    private void createAdapter() {
        if (getLayoutName().equalsIgnoreCase("Layout A")) {
            layoutAAdapter = new DiscoverypageAdapter(this, discoverItems, category);
        } else {
            layoutBAdapter = new DiscoverypageLayoutBAdapter(this, discoverItems, category);
        }
    }

    private void attachAdapter() {
        if (getLayoutName().equalsIgnoreCase("Layout A")) {
            recyclerView.setAdapter(layoutAAdapter);
        } else {
            recyclerView.setAdapter(layoutBAdapter);
        }
    }

    public OfferConfigStore getSourcePrefs() {
        if (sourcePrefs == null) {
            sourcePrefs = new OfferConfigStore(this);
        }
        return sourcePrefs;
    }

    /**
     * For each news success source, loads the items stored under the source name and replaces
     * every type 0 slot for that source with a randomly drawn item, removing it from the pool so
     * it is not reused. When the pool is missing or used up, the slot is dropped; i-- revisits the
     * index that shifted down. A removal can leave two ad slots adjacent, so the second of such a
     * pair is removed as well.
     */
    public void fillSourceSlots() {
        Set<String> sources = getSourcePrefs().getNewsSuccessSources();
        if (sources != null) {
            for (String source : sources) {
                ArrayList<DiscoverypageData> items = (ArrayList<DiscoverypageData>) AdUtils.loadObject(this, source);
                for (int i = 0; i < getDiscoverItems().size(); i++) {
                    if (getDiscoverItems().get(i).itemType == 0 &&
                            getDiscoverItems().get(i).SourceId.equalsIgnoreCase(source)) {
                        if (items == null || items.size() < 1) {
                            getDiscoverItems().remove(i);
                            i--;
                        } else {
                            int index = AdUtils.pickRandomIndex(items);
                            DiscoverypageData item = items.get(index);
                            items.remove(index);
                            getDiscoverItems().remove(i);
                            getDiscoverItems().add(i, item);
                        }
                    } else if (i > 0 && getDiscoverItems().get(i).itemType == 2 && getDiscoverItems().get(i - 1).itemType == 2) {
                        getDiscoverItems().remove(i);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Hides the list, spinner and loading text; the message is set only if the error view contains
     * the text widget.
     */
    public void showError(View errorPage, String errorMessage) {
        errorPage.setVisibility(View.VISIBLE);
        TextView errorText = (TextView) errorPage.findViewById(R.id.error_page_text);
        if (errorText != null) {
            errorText.setText(errorMessage);
        }
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }

    /**
     * Records the request time first, so both ad callbacks can measure how long the request took.
     */
    public void requestNativeAds() {
        logFacebookRequest();
        AdNetworkHandler handler = new AdStoreSelector(this, 1);
        handler.setListener(this);
        handler.loadAdWithFlag("discoverypage", 3, false);
    }

    private void logFacebookRequest() {
        requestStartTime = System.currentTimeMillis();
        FBAnalytics analytics = new FBAnalytics(FBAnalytics.FBAnalyticsAction.ADS_FACEBOOK_REQUEST);
        analytics.setPlacementId("discoverypage: facebook");
        analytics.dispatch();
    }

    /**
     * Walks the view tree, clearing each background drawable's callback and then removing
     * children, so drawables keep no reference back to views after the page is destroyed.
     */
    private void recycleViews(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViews(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public void runDelayed(long delayMillis, Runnable runnable) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * A new Handler bound to the main looper is created on every call, so delayed runnables always
     * run on the UI thread.
     */
    private Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private void logFacebookFailure(int errorType, long requestTime) {
        FBAnalytics analytics = new FBAnalytics(FBAnalytics.FBAnalyticsAction.ADS_FACEBOOK_FAILURE);
        analytics.setPlacementId("discoverypage: facebook");
        analytics.setFailureReason(String.valueOf(errorType));
        analytics.setValue(requestTime);
        analytics.dispatch();
    }

    private void logFacebookLoaded(long requestTime, String network) {
        FBAnalytics analytics = new FBAnalytics(FBAnalytics.FBAnalyticsAction.ADS_FACEBOOK_ONADLOADED);
        analytics.setPlacementId("discoverypage: facebook");
        analytics.setValue(requestTime);
        analytics.setNetwork(network);
        analytics.dispatch();
    }

    /**
     * Serves both as the number of feed items whose images are preloaded and as the counter value
     * that reveals the list.
     */
    public int getAdLimit() {
        return 4;
    }

    public int getDataCount() {
        return discoverItems != null ? discoverItems.size() : 0;
    }

    /**
     * Only the first min(size, 4) entries are considered. Types 0, 1 and 3 with a non-empty URL
     * start a load whose callback increments loadedCount; ad slots and empty URLs start none, so
     * the count may never reach 4 and the delayed showRunnable then reveals the list.
     */
    public void preloadImages() {
        int dataCount = getDataCount();
        dataCount = dataCount < getAdLimit() ? dataCount : getAdLimit();
        for (int i = 0; i < dataCount; i++) {
            int itemType = getDiscoverItems().get(i).itemType;
            switch (itemType) {
                case 0:
                    String imageUrlOffer = getDiscoverItems().get(i).urlToImage;
                    if (!TextUtils.isEmpty(imageUrlOffer)) {
                        loadImage(imageUrlOffer);
                    }
                    break;
                case 1:
                case 3:
                    String imageUrlRss = getDiscoverItems().get(i).rssItem.getThumbnailURL();
                    if (!TextUtils.isEmpty(imageUrlRss)) {
                        loadImage(imageUrlRss);
                    }
                    break;
            }
        }
    }

    /**
     * The target holds no bitmap; loading only warms the image cache and counts completion toward
     * loadedCount.
     */
    public void loadImage(String url) {
        ImageLoadTarget loadTarget = new ImageLoadTarget();
        Picasso.with(getApplicationContext())
                .load(url)
                .into(loadTarget);
    }

    /**
     * Builds a batch of ad items, counts the callback toward the reveal, then scans from
     * lastAdPosition placing a randomly drawn ad into each type 2 slot. When the batch is empty at
     * a slot, that slot is saved in lastAdPosition and a new request is sent, so the next batch
     * resumes there. Example: slots at 2, 7, 12 with a batch of two fill 2 and 7, then at 12 a new
     * request starts from 12.
     */
    public void fillAdSlots(NativeAdsManager adManager, ArrayList<DiscoverypageData> discoverItems) {
        ArrayList<DiscoverypageData> adList = createAdItems(adManager);
        loadedCount++;

        if (getAdLimit() == loadedCount) {
            showContent();
        }

        int adIndex = lastAdPosition;
        // A null feed skips the scan, though the counter has already advanced.
        while (discoverItems != null && adIndex < discoverItems.size()) {
            if (discoverItems.get(adIndex).itemType == 2) {
                lastAdPosition = adIndex;
                if (adList == null || adList.size() == 0) {
                    requestNativeAds();
                    return;
                }
                int randomAdIndex = AdUtils.pickRandomIndex(adList);
                DiscoverypageData selectedAd = adList.get(randomAdIndex);
                if (getLayoutName().equalsIgnoreCase("Layout A")) {
                    bindAdToLayoutA(selectedAd, adIndex);
                } else {
                    bindAdToLayoutB(selectedAd, adIndex);
                }
                adList.remove(randomAdIndex);
            }
            adIndex++;
        }
    }

    /**
     * Assumes the layout A adapter was created by createAdapter; only the layout B variant checks
     * for null.
     */
    public void bindAdToLayoutA(DiscoverypageData ad, int position) {
        layoutAAdapter.replaceItem(ad, position);
        layoutAAdapter.notifyItemChanged(position);
    }

    public void bindAdToLayoutB(DiscoverypageData ad, int position) {
        if (layoutBAdapter != null) {
            layoutBAdapter.replaceItem(ad, position);
            layoutBAdapter.notifyItemChanged(position);
        }
    }

    @Override
    protected void onDestroy() {
        // Each ad slot that holds a native ad is unregistered from its view and destroyed before
        // the activity ends.
        for (int i = 0; discoverItems != null && i < discoverItems.size(); i++) {
            DiscoverypageData data = discoverItems.get(i);
            if (data.itemType == 2 && data.ad != null) {
                data.ad.unregisterView();
                data.ad.destroy();
            }
        }
        dialogWatcher.unregister();
        recycleViews(findViewById(R.id.parentLayout));
        super.onDestroy();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The result bundle is cast to NativeAdsManager, so this listener relies on the ad store
        // returning that type.
        NativeAdsManager adsManager = extractAdsManager((AdData) ad);
        long duration = System.currentTimeMillis() - requestStartTime;
        // Wall-clock time can move backwards, so a negative duration is reported as zero.
        duration = duration >= 0 ? duration : 0;
        logFacebookLoaded(duration, "Facebook");
        fillAdSlots(adsManager, discoverItems);
    }

    /**
     * Creates one ad slot item per configured maximum, each pulling the manager's next native ad;
     * the count comes from preferences, not from how many ads were actually loaded.
     */
    public ArrayList<DiscoverypageData> createAdItems(NativeAdsManager adManager) {
        ArrayList<DiscoverypageData> ads = new ArrayList<>();
        for (int i = 0; i < getSourcePrefs().getFbAdsMaxCount(); i++) {
            DiscoverypageData data = new DiscoverypageData();
            data.itemType = 2;
            data.ad = nextAd(adManager);
            data.fbAdLoadStatus = 0;
            ads.add(data);
        }
        return ads;
    }

    public NativeAd nextAd(NativeAdsManager adManager) {
        return adManager.nextNativeAd();
    }

    public NativeAdsManager extractAdsManager(AdData adData) {
        return (NativeAdsManager) adData.getAdBundle();
    }

    @Override
    public void onAdFailed(String placementId, AdError error) {
        loadedCount++;
        if (getAdLimit() == loadedCount) {
            showContent();
        }
        long duration = System.currentTimeMillis() - requestStartTime;
        duration = duration >= 0 ? duration : 0;
        logFacebookFailure(error.getErrorType(), duration);
        if (getLayoutName().equalsIgnoreCase("Layout A")) {
            refreshLayoutA();
        } else {
            refreshLayoutB();
        }
    }

    private void refreshLayoutA() {
        if (layoutAAdapter != null) {
            layoutAAdapter.markAdsLoaded(2, lastAdPosition);
            layoutAAdapter.notifyDataSetChanged();
        }
    }

    private void refreshLayoutB() {
        if (layoutBAdapter != null) {
            layoutBAdapter.markAdsLoaded(2, lastAdPosition);
            layoutBAdapter.notifyDataSetChanged();
        }
    }

    private void trackPageView(String category) {
        GeneralAnalytics analytics = new GeneralAnalytics(GeneralAnalytics.GeneralAnalyticsAction.DISCOVERGYPAGE);
        analytics.setPlacementId("discoverypage:" + category);
        analytics.setExtraLabel(category);
        analytics.dispatch();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bottom_btn || view.getId() == R.id.back_arrow) {
            finish();
        }
    }

    /**
     * The configured value must match "Layout A" exactly to choose layout A; every other value,
     * including different letter case, gives "Layout B".
     */
    public String getLayoutName() {
        String layout = ConfigurationHolder.getRepository().getString("discover_page_layout_selection");
        return layout.equals("Layout A") ? "Layout A" : "Layout B";
    }

    public boolean isNetworkAvailable() {
        return AdUtils.isNetworkAvailable(this);
    }

    /**
     * Both the success and failure callbacks increment the shared counter, so a failed image still
     * moves the list toward being shown.
     */
    class ImageLoadTarget implements Target {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            LogFacade.logVerbose("Target", "loaded");
            loadedCount++;
            if (getAdLimit() == loadedCount) {
                showContent();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            loadedCount++;
            if (getAdLimit() == loadedCount) {
                showContent();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // no-op
        }
    }

    private interface SystemDialogListener {
        void onHomeKey();

        void onRecentApps();
    }

    /**
     * Listens for the close-system-dialogs broadcast and passes its reason to the listener.
     * register and unregister do nothing until setListener has created the receiver.
     */
    public class SystemDialogWatcher {
        private Context context;
        private SystemDialogListener listener;
        private IntentFilter filter;
        private DialogReceiver receiver;

        public SystemDialogWatcher(Context context) {
            this.context = context;
            this.filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        }

        public void setListener(SystemDialogListener listener) {
            this.listener = listener;
            this.receiver = new DialogReceiver();
        }

        public void register() {
            if (receiver != null) {
                context.registerReceiver(receiver, filter);
            }
        }

        public void unregister() {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
        }

        private class DialogReceiver extends BroadcastReceiver {
            final String reasonKey = "reason";
            final String recentAppsValue = "recentapps";
            final String homeKeyValue = "homekey";

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only "homekey" and "recentapps" reasons reach the listener; a missing reason or
                // listener is ignored.
                if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                    String reason = intent.getStringExtra(reasonKey);
                    if (reason != null && listener != null) {
                        if (reason.equals(homeKeyValue)) {
                            listener.onHomeKey();
                        } else if (reason.equals(recentAppsValue)) {
                            listener.onRecentApps();
                        }
                    }
                }
            }
        }
    }
}
