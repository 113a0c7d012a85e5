// Stand-in for com.facebook.ads.NativeAdsManager of the Facebook Audience Network SDK, which is not
// served: a manager of native ads that never holds one.
package com.facebook.ads;

public class NativeAdsManager {

    /** No ad is ever loaded, so there is never a next one. */
    public NativeAd nextNativeAd() {
        return null;
    }
}
