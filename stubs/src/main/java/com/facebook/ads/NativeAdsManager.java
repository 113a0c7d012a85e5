// Stand-in for com.facebook.ads.NativeAdsManager of the Facebook Audience Network SDK, which is not
// served: a manager of native ads whose every load reports no fill, so it never holds an ad.
package com.facebook.ads;

import android.content.Context;

public class NativeAdsManager {

    /** How a load of several ads ends. */
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int count) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** No ad is ever served: the listener hears NO_FILL. */
    public void loadAds() {
        if (listener != null) {
            listener.onAdError(AdError.NO_FILL);
        }
    }

    /** No ad is ever loaded, so there is never a next one. */
    public NativeAd nextNativeAd() {
        return null;
    }
}
