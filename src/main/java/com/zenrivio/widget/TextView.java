/*
 * Each attribute is looked up with the view's defStyle, textViewStyle by default, and set only
 * when it resolves to a resource id, so values that are not resources keep what the platform
 * constructor gave them.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.batteryoptimizer.R;

/**
 * The platform TextView with the app's themed attributes applied again from resources (background, text, hint, text colour, compound drawables), so overlaid resources show.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(this, context, attrs, defStyle);
    }

    public static final void applyAttributes(android.widget.TextView view, Context context, AttributeSet attrs, int defStyle) {
        View.applyBackground(view, context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextView, defStyle, 0);
        int rawId = a.getResourceId(R.styleable.TextView_android_text, 0);
        if (rawId != 0) {
            // getText keeps any styling markup in the string resource, which a plain string would
            // drop.
            view.setText(context.getText(rawId));
        }
        rawId = a.getResourceId(R.styleable.TextView_android_hint, 0);
        if (rawId != 0) {
            view.setHint(context.getText(rawId));
        }
        rawId = a.getResourceId(R.styleable.TextView_android_textColor, 0);
        if (rawId != 0) {
            // A colour state list keeps the per-state colours, such as pressed or disabled, that a
            // single colour would lose.
            view.setTextColor(context.getResources().getColorStateList(rawId));
        }
        int left = a.getResourceId(R.styleable.TextView_android_drawableLeft, 0);
        int top = a.getResourceId(R.styleable.TextView_android_drawableTop, 0);
        int right = a.getResourceId(R.styleable.TextView_android_drawableRight, 0);
        int bottom = a.getResourceId(R.styleable.TextView_android_drawableBottom, 0);
        // One call sets all four sides, a 0 id meaning nothing on that side; when none of the four
        // is a resource, the drawables from the platform constructor stay.
        if (left != 0 || top != 0 || right != 0 || bottom != 0) {
            view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
        a.recycle();
    }
}
