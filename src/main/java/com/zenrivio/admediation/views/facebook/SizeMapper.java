/*
 * Converts this module's NativeAdView.Size into the Facebook SDK's NativeAdView.Type.
 */
package com.zenrivio.admediation.views.facebook;

import com.facebook.ads.NativeAdView;

public class SizeMapper {
    /**
     * The import refers to the SDK class, so the module's own interface of the same simple name
     * must be fully qualified here.
     */
    public static NativeAdView.Type toFacebookType(com.zenrivio.admediation.views.NativeAdView.Size size) {
        NativeAdView.Type targetType;
        // Switching on a null size throws NullPointerException instead of reaching the default
        // branch.
        switch (size) {
            case HEIGHT_100:
                targetType = NativeAdView.Type.HEIGHT_100;
                break;
            case HEIGHT_120:
                targetType = NativeAdView.Type.HEIGHT_120;
                break;
            case HEIGHT_300:
                targetType = NativeAdView.Type.HEIGHT_300;
                break;
            case HEIGHT_400:
                targetType = NativeAdView.Type.HEIGHT_400;
                break;
            default:
                //For other sizes use HEIGHT_300.
                targetType = NativeAdView.Type.HEIGHT_300;
        }
        return targetType;
    }
}
