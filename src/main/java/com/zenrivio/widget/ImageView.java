/*
 * Runs the shared background step on the image view, then re-reads android:src through the theme
 * and sets the image again when src is a resource reference.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.batteryoptimizer.R;

/**
 * The platform ImageView with its themed background and image applied again.
 */
public class ImageView extends android.widget.ImageView {

    public ImageView(Context context) {
        this(context, null);
    }

    public ImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(this, context, attrs, defStyle);
    }

    /**
     * getResourceId gives 0 when src is unset or not a resource, and then the image the platform
     * constructor set stays; the TypedArray is recycled once read. Any platform ImageView can be
     * passed.
     */
    public static final void applyAttributes(android.widget.ImageView view, Context context, AttributeSet attrs, int defStyle) {
        View.applyBackground(view, context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageView, defStyle, 0);
        int rawId = a.getResourceId(R.styleable.ImageView_android_src, 0);
        if (rawId != 0) {
            view.setImageResource(rawId);
        }
        a.recycle();
    }
}
