package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Themed text field that layouts and code name under com.zenrivio.widget; it takes the theme's default
 * style like the framework widget.
 */
public class EditText extends android.widget.EditText {
    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
