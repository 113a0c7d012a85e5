/*
 * Extends the platform RelativeLayout so that, after the platform constructor has read its
 * attributes, the shared background step runs on it.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform RelativeLayout with its themed background applied again.
 */
public class RelativeLayout extends android.widget.RelativeLayout {

    public RelativeLayout(Context context) {
        this(context, null);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(this, context, attrs, defStyle);
    }

    /**
     * Public and static, taking any platform RelativeLayout, so the same step can be run on a
     * layout not built by this class.
     */
    public static final void applyAttributes(android.widget.RelativeLayout view, Context context, AttributeSet attrs, int defStyle) {
        View.applyBackground(view, context, attrs, defStyle);
    }
}
