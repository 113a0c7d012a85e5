package com.zenrivio.admediation.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.admediation.AdData;

/**
 * View layout class that should be implemented for rendering different types of
 * advt.
 */
public interface NativeAdView {

    /**
     * Size hint passed through to each renderer; implementations shown here accept it but do not
     * read it.
     */
    public enum Size {
        HEIGHT_100,

        HEIGHT_120,

        HEIGHT_300,

        HEIGHT_400
    }

    /**
     * Creates a single ad view instance for a native ad.
     * <p/>
     * The view is constructed using the native ad data passed as a
     * parameter.
     *
     * @param context     Activity context
     * @param parent      parent ViewGroup of the view
     * @param ad          Native ad data
     * @param size        Size option of the ad. A {@link Size} object
     *                    indicating the size of the ad view
     * @param placementId placement the view is displayed in
     * @return The constructed view instance, or null
     */
    View createView(Context context, ViewGroup parent, AdData ad, NativeAdView.Size size, String placementId);
}
