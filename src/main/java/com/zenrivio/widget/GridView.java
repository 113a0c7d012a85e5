package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Themed grid view that layouts and code name under com.zenrivio.widget; it takes the theme's default
 * style like the framework widget.
 */
public class GridView extends android.widget.GridView {
    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
