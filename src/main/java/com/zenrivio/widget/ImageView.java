package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Themed image view that layouts and code name under com.zenrivio.widget; it takes the theme's default
 * style like the framework widget.
 */
public class ImageView extends android.widget.ImageView {
    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
