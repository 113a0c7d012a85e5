package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Themed text view that layouts and code name under com.zenrivio.widget; it takes the theme's default
 * style like the framework widget.
 */
public class TextView extends android.widget.TextView {
    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
