/*
 * Applies a view's android:background through the app's own styleable while keeping its padding.
 * The constructors that take attributes call applyBackground on the view itself, and the static
 * method can be used on any other view as well.
 */
package com.zenrivio.widget;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;


public class View extends android.view.View {

    public View(Context context) {
        super(context);
    }

    public View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBackground(this, context, attrs, defStyle);
    }

    public final static void applyBackground(android.view.View view, Context context,
            AttributeSet attrs, int defStyle) {
        TypedArray d = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.View, defStyle, 0);

        // A resource id of 0 means no background attribute was given, so the view keeps its
        // current background.
        int backgroundId = d.getResourceId(R.styleable.View_android_background, 0);
        if (backgroundId != 0) {
            // setting a background resets the padding, so keep the current one
            final int mPaddingTop = view.getPaddingTop();
            final int mPaddingBottom = view.getPaddingBottom();
            final int mPaddingLeft = view.getPaddingLeft();
            final int mPaddingRight = view.getPaddingRight();
            view.setBackgroundResource(backgroundId);
            view.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        }
        // The TypedArray is recycled on both paths, once reading is done.
        d.recycle();
    }

}
