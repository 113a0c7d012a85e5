// Stand-in for com.facebook.ads.AdChoicesView of the Facebook Audience Network SDK, which is not
// served: a plain layout that shows nothing.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdChoicesView extends LinearLayout {

    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
    }
}
