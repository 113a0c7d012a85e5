/*
 * Loads one native ad at a time into a container passed in by the caller, then shows or hides that
 * container based on the result. loadAds stores the container, sets the loading flag and asks the
 * mediator for an ad. The mediator answers through onAdLoaded or onAdFailed, and both clear the
 * flag, so a new request is accepted only after the previous one ends or throws. All three methods
 * read and write container and loading under the instance lock.
 */
package com.zenrivio.batteryadvisor.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.admediation.Ad;
import com.zenrivio.admediation.AdData;
import com.zenrivio.admediation.AdError;
import com.zenrivio.admediation.AdMediator;
import com.zenrivio.admediation.AdNetworkHandler;
import com.zenrivio.admediation.views.AdViewFactory;
import com.zenrivio.admediation.views.NativeAdView;
import com.zenrivio.debug.DebugLog;

public class AdsLoader implements AdNetworkHandler.NetworkListener {
    private Context context;
    private AdNetworkHandler adManager;
    private ViewGroup container;
    /**
     * Set by each accepted loadAds call and used only in debug logs to measure elapsed
     * milliseconds.
     */
    long startTime = 0;
    private boolean loading;

    public AdsLoader(Context context) {
        this.context = context;
        adManager = new AdMediator(context);
        adManager.setListener(this);
    }

    /**
     * A null placementName throws inside the try, so loading is reset and the error is logged. A
     * call made while a request is pending is ignored, including its container argument.
     */
    public void loadAds(String placementName, ViewGroup container) {
        synchronized (this) {
            // skip while ads are already loading
            if (!loading) {
                this.container = container;
                loading = true;
                startTime = System.currentTimeMillis();

                DebugLog.debug("AdsLoader", "loadAds start");
                try {
                    // Only the exact name "discover" selects the value 5. Every other name gets 3.
                    if (placementName.equals("discover")) {
                        adManager.loadAdWithFlag(placementName, 5, false);
                        DebugLog.debug("AdsLoader", "loadAds: AD_TYPE_NATIVE_DISCOVER");
                    } else {
                        adManager.loadAdWithFlag(placementName, 3, false);
                        DebugLog.debug("AdsLoader", "loadAds: AD_TYPE_NATIVE");
                    }
                    // This elapsed time covers only issuing the request. Completion time is logged
                    // in the callbacks.
                    DebugLog.debug("AdsLoader", "loadAds end: spent " + (System.currentTimeMillis() - startTime));
                } catch (Exception e) {
                    // Clearing the flag here lets a later call retry, because no callback will
                    // arrive to clear it.
                    loading = false;
                    DebugLog.errorThrowable("AdsLoader", "Exception ", e);
                }
            }
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        DebugLog.debug("AdsLoader", "onAdLoaded: Spent " + (System.currentTimeMillis() - startTime));
        synchronized (this) {
            AdViewFactory factory = new AdViewFactory();
            // The delivered Ad must be an AdData for this cast.
            View adView = factory.createView(context, container, (AdData) ad, NativeAdView.Size.HEIGHT_300, "");
            // With no view the container is hidden, as on a failed load.
            if (adView != null) {
                // Old views are removed first so the container holds exactly one ad view.
                container.removeAllViews();
                container.addView(adView);
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }
            // The flag is cleared last, inside the lock, so a new loadAds cannot replace container
            // while this view is being placed.
            loading = false;
        }
    }

    @Override
    public void onAdFailed(String adPlacement, AdError error) {
        DebugLog.debug("AdsLoader", "onError: " + error.getErrorMessage() + ", Spent: " + (System.currentTimeMillis() - startTime));
        synchronized (this) {
            container.setVisibility(View.GONE);
            loading = false;
        }
    }
}
