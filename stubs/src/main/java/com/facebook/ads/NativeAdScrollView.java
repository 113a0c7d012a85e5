// Stand-in for com.facebook.ads.NativeAdScrollView of the Facebook Audience Network SDK, which is
// not served: a plain layout that shows nothing.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class NativeAdScrollView extends LinearLayout {

    public NativeAdScrollView(Context context, NativeAdsManager manager, NativeAdView.Type type) {
        super(context);
    }
}
