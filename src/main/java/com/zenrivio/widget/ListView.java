package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Themed list view that layouts and code name under com.zenrivio.widget; it takes the theme's default
 * style like the framework widget.
 */
public class ListView extends android.widget.ListView {
    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
