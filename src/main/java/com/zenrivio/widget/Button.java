package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Themed button that layouts and code name under com.zenrivio.widget; it takes the theme's default
 * style like the framework widget.
 */
public class Button extends android.widget.Button {
    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
