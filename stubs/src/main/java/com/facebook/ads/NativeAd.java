// Stand-in for com.facebook.ads.NativeAd of the Facebook Audience Network SDK, which is not served:
// a native ad that never loads, with only the members the app calls.
package com.facebook.ads;

import android.view.View;

import java.util.List;

public class NativeAd {

    /** A cover or icon image of a native ad. */
    public static class Image {
        private final int width;
        private final int height;

        public Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** No ad is ever loaded, so there is no cover image. */
    public Image getAdCoverImage() {
        return null;
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }
}
