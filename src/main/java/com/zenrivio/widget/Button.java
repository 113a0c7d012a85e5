/*
 * The two shorter constructors chain down with the theme's buttonStyle as the default style. Every
 * construction therefore ends in applyAttributes, after super has applied the platform styling.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.batteryoptimizer.R;

/**
 * The platform Button with the themed attributes of TextView.applyAttributes.
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        this(context, null);
    }

    public Button(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(this, context, attrs, defStyle);
    }

    /**
     * Being static and taking any platform Button, it can style a button of another class the same
     * way.
     */
    public static final void applyAttributes(android.widget.Button view, Context context, AttributeSet attrs, int defStyle) {
        TextView.applyAttributes(view, context, attrs, defStyle);
    }
}
