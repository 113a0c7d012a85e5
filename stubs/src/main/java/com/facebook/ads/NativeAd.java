// Stand-in for com.facebook.ads.NativeAd of the Facebook Audience Network SDK, which is not served:
// a load gives one plain ad (title, body, call to action, an icon and a sized cover image) and
// reports it loaded on the main thread, as the SDK does; only the members the app calls.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {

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

    private AdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** The plain ad is there at once; the listener hears of it on the main thread. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                markLoaded();
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    void markLoaded() {
        loaded = true;
    }

    public Image getAdCoverImage() {
        return loaded ? new Image(1200, 628) : null;
    }

    public Image getAdIcon() {
        return loaded ? new Image(128, 128) : null;
    }

    public String getAdTitle() {
        return loaded ? "Sample ad" : null;
    }

    public String getAdBody() {
        return loaded ? "A plain ad from the Audience Network stand-in." : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn more" : null;
    }

    /** Shows the image as a solid grey shape of its size. */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
        if (image != null && view != null) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.GRAY);
            shape.setSize(image.getWidth(), image.getHeight());
            view.setImageDrawable(shape);
        }
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    public void destroy() {
    }
}
