package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Themed check box that layouts and code name under com.zenrivio.widget; it takes the theme's default
 * style like the framework widget.
 */
public class CheckBox extends android.widget.CheckBox {
    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
