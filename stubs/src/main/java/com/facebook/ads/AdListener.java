// Stand-in for com.facebook.ads.AdListener of the Facebook Audience Network SDK, which is not
// served: how a native ad reports its load.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
