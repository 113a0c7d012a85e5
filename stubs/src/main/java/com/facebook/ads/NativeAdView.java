// Stand-in for com.facebook.ads.NativeAdView of the Facebook Audience Network SDK, which is not
// served: the template sizes, and a render that gives an empty view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {

    /** Heights of the native ad templates. */
    public enum Type {
        HEIGHT_100,
        HEIGHT_120,
        HEIGHT_300,
        HEIGHT_400
    }

    public static View render(Context context, NativeAd ad, Type type) {
        return new View(context);
    }
}
