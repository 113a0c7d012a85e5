package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Themed linear layout that layouts and code name under com.zenrivio.widget; it takes the theme's default
 * style like the framework widget.
 */
public class LinearLayout extends android.widget.LinearLayout {
    public LinearLayout(Context context) {
        super(context);
    }

    public LinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinearLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }
}
