package com.zenrivio.admediation.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.R;
import com.zenrivio.admediation.analytics.PointproductAnalytics;
import com.zenrivio.admediation.customtabs.CustomTabsHelper;
import com.zenrivio.admediation.data.OfferConfigStore;
import com.zenrivio.android.b.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * view class for offers
 *
 */
public class DirectOfferAdView implements View.OnClickListener, NativeAdView {
    private static final String TAG = DirectOfferAdView.class.getSimpleName();
    private Context context;
    private OfferConfigStore cache;
    private String placement;
    private AdData ad;
    private String layoutType;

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
        placement = placementId;
        this.ad = ad;
        // Any missing id, layout or recommended view, or an ad type other than 3 or 5, yields null
        // instead of a partly bound view.
        if (ad == null || !ad.isAdLoaded()|| ad.getPlacementId() == null || ad.getPlacementId().isEmpty() || ad.getOfferId() == null || ad.getOfferId().isEmpty() || ad.getLayout() == null ||ad.getLayout().isEmpty() ||ad.getRecommendedViews() == null || ad.getRecommendedViews().isEmpty() || isUnsupportedAdType(ad)) {
            return null;
        }
        layoutType = ad.getLayout();
        LogFacade.logInfo(TAG, "Layout selection : " + layoutType);
        // The cache must exist before inflateView, which increments counters on it without a null
        // check.
        getCache(context);
        return inflateView(context, parent, ad, size);
    }

    /**
     * return the lazily created cache
     * @return OfferConfigStore object
     */
    public OfferConfigStore getCache(Context context) {
        if (cache == null) {
            cache = new OfferConfigStore(context);
        }
        return cache;
    }

    /**
     * return true unless the ad type is 3 or 5
     * @param ad ad to check
     * @return boolean
     */
    private boolean isUnsupportedAdType(Ad ad) {
        // Only ad types 3 and 5 render here; every other type counts as unsupported.
        return !(ad.getAdType() == 3 || ad.getAdType() == 5);
    }

    /**
     * Create View based on the layout selection
     * @return ad View
     */
    protected View inflateView(Context context, ViewGroup parent, AdData ad, Size size) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // Exact, case-sensitive match; any other layout value, including a misspelled one, falls
        // back to version B.
        if (layoutType.equals("Layout A")) {
            view = inflateVersionA(inflater, parent, ad.getOfferId());
        } else {
            view = inflateVersionB(inflater, parent, ad.getOfferId());
        }
        // The ad bundle is cast to JSONObject, so a bundle of another type throws
        // ClassCastException here.
        bindViews(context, (JSONObject) ad.getAdBundle(), view, ad.getOfferId());
        view.setOnClickListener(this);
        // Order matters: the impression is counted before trackAdDisplayed reads the count, so the
        // first display reports 1.
        cache.incrementImpressionCount(this.ad.getOfferId());
        trackAdDisplayed(cache);
        return view;
    }

    /**
     * Bind the layout title and custom contents to the view
     * @param json JSON object
     * @param view ad view
     * @param id offer id
     */
    public void bindViews(Context context, JSONObject json, View view, String id) {
        // Subtitle, suggested service and button views are dereferenced without null checks, so
        // both layouts must contain them; title and header are optional.
        TextView subTitleTV = (TextView) view.findViewById(R.id.subtitle);
        TextView sugService = (TextView) view.findViewById(R.id.suggested_service);
        TextView sugServiceHeader = (TextView) view.findViewById(R.id.direct_offer_suggested_text);
        TextView titleTV = (TextView) view.findViewById(R.id.title);
        TextView buttonTV = (TextView) view.findViewById(R.id.direct_offer_button);

        subTitleTV.setTypeface(android.graphics.Typeface.SANS_SERIF);
        sugService.setTypeface(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD);
        if (sugServiceHeader != null) {
            sugServiceHeader.setTypeface(android.graphics.Typeface.SANS_SERIF);
        }
        buttonTV.setTypeface(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD);

        // From API 24 the two-argument fromHtml is used; older versions only have the one-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            subTitleTV.setText(android.text.Html.fromHtml(getJsonString(json, "subTitle"), android.text.Html.FROM_HTML_MODE_LEGACY));
        } else {
            subTitleTV.setText(android.text.Html.fromHtml(getJsonString(json, "subTitle")));
        }

        sugService.setText(getJsonString(json, "suggestedServiceText"));
        buttonTV.setText(getJsonString(json, "buttonText"));


        if (titleTV != null) {
            titleTV.setTypeface(android.graphics.Typeface.SANS_SERIF);
            titleTV.setText(getJsonString(json, "title"));
        }
        if (sugServiceHeader != null) {
            sugServiceHeader.setTypeface(android.graphics.Typeface.SANS_SERIF);
            sugServiceHeader.setText(getJsonString(json, "suggestedServiceHeader"));
        }

        // Image files are read from "<filesDir>/<offerId>/<name>"; a missing key gives an empty
        // name, so the path ends at the offer directory and loading fails quietly.
        loadImage(context, id + File.separator + getJsonString(json, "coverImage"), (ImageView) view.findViewById(R.id.cover_image));
        loadImage(context, id + File.separator + getJsonString(json, "promoImage"), (ImageView) view.findViewById(R.id.direct_offer_promo_image));
        loadImage(context, id + File.separator + getJsonString(json, "icon"), (ImageView) view.findViewById(R.id.direct_offer_icon));
    }

    /**
     * Get Json string from  key
     * @param json JSON object
     * @param key key to read
     */
    private String getJsonString(JSONObject json, String key) {
        String result;
        try {
            // A missing key or a value that cannot be read as a string gives "" rather than an
            // exception, so callers always get non-null text.
            result = json.getString(key);
        } catch (JSONException ex) {
            result = "";
            LogFacade.logVerbose(TAG, "exception" + ex.getMessage());
        }
        return result;
    }

    /**
     * track click count and dispatch to analytics
     * @param cache OfferConfigStore object
     */
    public void trackAdClicked(OfferConfigStore cache) {
        PointproductAnalytics analytics = createAnalytics(PointproductAnalytics.PointProductActions.AD_CLICKED);
        analytics.setPlacementId(ad.getPlacementId());
        // String.valueOf guards the display-layout label if layoutType is still null.
        analytics.setDisplayLayout(String.valueOf(layoutType));
        analytics.setNetwork("Direct");
        // The click count must already be incremented by onClick so this reports the current
        // click, and the per-offer value is narrowed to int.
        analytics.setLabel4Value(cache.getClickCount(ad.getOfferId()).intValue());
        analytics.setDisplayPosition(placement);
        analytics.setOffer(ad.getOfferId());
        analytics.setLabel2Value(cache.getAdDisplayCount());
        analytics.setLabel1Value(cache.getImpressionCount(ad.getOfferId()).intValue());
        analytics.setValue(cache.getAdClickCount());
        analytics.dispatch();
        LogFacade.logInfo(TAG, "adclickcount" + cache.getAdClickCount());
        LogFacade.logInfo(TAG, "offerdisplaycount" + cache.getImpressionCount(ad.getOfferId()));
        LogFacade.logInfo(TAG, "adDisplayCount" + cache.getAdDisplayCount());
    }

    /**
     * track display count and dispatch to analytics
     * @param cache OfferConfigStore object
     */
    public void trackAdDisplayed(OfferConfigStore cache) {
        PointproductAnalytics analytics = createAnalytics(PointproductAnalytics.PointProductActions.AD_DISPLAYED);
        analytics.setPlacementId(ad.getPlacementId());
        analytics.setDisplayLayout(ad.getLayout());
        analytics.setNetwork("Direct");
        analytics.setDisplayPosition(placement);
        analytics.setOffer(ad.getOfferId());
        analytics.setLabel2Value(cache.getAdDisplayCount());
        analytics.setLabel1Value(cache.getImpressionCount(ad.getOfferId()).intValue());
        analytics.dispatch();
    }

    /**
     * create PointProductAnalytics object
     * @param actions PointProductActions enum
     * @return PointproductAnalytics object
     */
    public PointproductAnalytics createAnalytics(PointproductAnalytics.PointProductActions actions) {
        return new PointproductAnalytics(actions);
    }

    /**
     * load the image from the offer directory
     * @param context context used to find the files directory
     * @param imagePath path of the image below the files directory
     * @param imageView ImageView object
     */
    private void loadImage(Context context, String imagePath, ImageView imageView) {
        if (imageView != null) {
            InputStream inputStream = null;
            try {
                imageView.setAdjustViewBounds(true);
                // The stream is closed after decoding; an unreadable or missing file is only logged and
                // leaves the image empty.
                inputStream = new FileInputStream(new File(context.getFilesDir().getAbsoluteFile() + File.separator + imagePath));
                imageView.setImageDrawable(Drawable.createFromStream(inputStream, null));
            } catch (IOException e) {
                LogFacade.logVerbose(TAG, "IO Exception" + e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogFacade.logVerbose(TAG, "IO Exception" + e);
                    }
                }
            }
        }
    }

    /**
     * return the version a view of the offer advt layout
     * @param layoutInflater inflater used for the layout
     * @param viewGroup ViewGroup
     * @param offerId offer id
     * @return inflated view
     */
    private View inflateVersionA(LayoutInflater layoutInflater, ViewGroup viewGroup, String offerId) {
        View view = layoutInflater.inflate(R.layout.direct_offer_version_a, viewGroup, false);
        // Arguments record one impression for layout A and none for B; inflateVersionB passes the
        // opposite pair.
        cache.incrementLayoutImpressions(offerId, 1, 0);
        return view;
    }

    /**
     * return the version b view of the offer advt layout
     * @param layoutInflater inflater used for the layout
     * @param viewGroup ViewGroup
     * @param offerId offer id
     * @return inflated view
     */
    private View inflateVersionB(LayoutInflater layoutInflater, ViewGroup viewGroup, String offerId) {
        View view = layoutInflater.inflate(R.layout.direct_offer_version_b, viewGroup, false);
        cache.incrementLayoutImpressions(offerId, 0, 1);
        return view;
    }

    /**
     * click event when user clicks on view
     * @param view view which is clicked
     */
    @Override
    public void onClick(View view) {
        // Only clicks on a view with the id mme_direct_ad are handled, so the root of both layouts
        // needs that id or clicks are ignored.
        if (view.getId() == R.id.mme_direct_ad){
            JSONObject jsonObject = (JSONObject) ad.getAdBundle();
            // Re-fetched because the click can arrive on an instance whose cache was not yet
            // built.
            cache = getCache(context);
            cache.incrementClickCount(ad.getOfferId());
            trackAdClicked(cache);
            try {
                CustomTabsHelper oCustomTabsHelper = new CustomTabsHelper(context);
                // A missing "URL" key is logged and the click is still counted and tracked, but
                // nothing opens.
                oCustomTabsHelper.openUrl(context, jsonObject.getString("URL"));
            } catch (JSONException e) {
                LogFacade.logVerbose(TAG, " Exception : " + e.getMessage());
            }
        }
    }
}
