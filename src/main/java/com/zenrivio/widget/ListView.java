/*
 * Runs the shared background step on the list, then re-reads the divider and the list selector
 * through the theme and sets each again when it is a resource reference.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.batteryoptimizer.R;

/**
 * The platform ListView with its themed background, divider and selector applied again.
 */
public class ListView extends android.widget.ListView {

    public ListView(Context context) {
        this(context, null);
    }

    public ListView(Context context, AttributeSet attrs) {
        // The theme's listViewStyle is the default style, as in the platform's own two-argument
        // constructor.
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(this, context, attrs, defStyle);
    }

    /**
     * A 0 id, meaning the attribute is unset or not a resource, leaves what the platform
     * constructor set; the TypedArray is recycled after both reads.
     */
    public static final void applyAttributes(android.widget.ListView view, Context context, AttributeSet attrs, int defStyle) {
        View.applyBackground(view, context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ListView, defStyle, 0);
        int rawId = a.getResourceId(R.styleable.ListView_android_divider, 0);
        if (rawId != 0) {
            view.setDivider(context.getResources().getDrawable(rawId));
        }
        rawId = a.getResourceId(R.styleable.ListView_android_listSelector, 0);
        if (rawId != 0) {
            view.setSelector(rawId);
        }
        a.recycle();
    }
}
