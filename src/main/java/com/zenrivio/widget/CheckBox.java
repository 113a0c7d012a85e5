/*
 * The constructors chain down with checkboxStyle as the default style. applyAttributes adds the
 * shared text attributes and then sets the button drawable again from the CompoundButton
 * styleable.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.batteryoptimizer.R;

/**
 * The platform CheckBox with the themed text attributes and its button drawable applied again.
 */
public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context) {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(this, context, attrs, defStyle);
    }

    public static final void applyAttributes(android.widget.CheckBox view, Context context, AttributeSet attrs, int defStyle) {
        TextView.applyAttributes(view, context, attrs, defStyle);
        // Resolving through the theme with defStyle picks up a drawable set in the style as well
        // as one set in the layout.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CompoundButton, defStyle, 0);
        int rawId = a.getResourceId(R.styleable.CompoundButton_android_button, 0);
        // A resource id of 0 means none was given, so the drawable already set by the platform
        // stays.
        if (rawId != 0) {
            view.setButtonDrawable(rawId);
        }
        a.recycle();
    }
}
