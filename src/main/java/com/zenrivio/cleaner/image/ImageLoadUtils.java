package com.zenrivio.cleaner.image;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Sets up the image loader (Glide) that the photo screens use to show thumbnails, once per
 * process.
 */
public class ImageLoadUtils {

    private static boolean initialized;

    public static synchronized void initialize(Context context) {
        if (!initialized && context != null) {
            Glide.get(context.getApplicationContext());
            initialized = true;
        }
    }
}
