/*
 * The constructors chain down with editTextStyle as the default style. Every construction
 * therefore ends in applyAttributes, which adds only the shared TextView attributes after the
 * platform's own styling.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.batteryoptimizer.R;

/**
 * The platform EditText with the themed attributes of TextView.applyAttributes.
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context) {
        this(context, null);
    }

    public EditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(this, context, attrs, defStyle);
    }

    /**
     * Adds nothing beyond the TextView attributes; it is static so any platform EditText can be
     * styled the same way.
     */
    public static final void applyAttributes(android.widget.EditText view, Context context, AttributeSet attrs, int defStyle) {
        TextView.applyAttributes(view, context, attrs, defStyle);
    }
}
