package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Themed relative layout that layouts and code name under com.zenrivio.widget; it takes the theme's default
 * style like the framework widget.
 */
public class RelativeLayout extends android.widget.RelativeLayout {
    public RelativeLayout(Context context) {
        super(context);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
