/*
 * A FrameLayout that applies its background through View.applyBackground and then a foreground
 * drawable given by resource id. The attribute constructors pass through applyAttributes, with
 * default style 0 when none is given. The static method also works on a plain framework
 * FrameLayout.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zenrivio.resources.ui.R;

public class FrameLayout extends android.widget.FrameLayout {
    public FrameLayout(Context context) {
        super(context);
    }

    public FrameLayout(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
	public FrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(this, context, attrs, defStyle);
    }
    
    public static final void applyAttributes(android.widget.FrameLayout view, Context context, AttributeSet attrs, int defStyle) {
    	View.applyBackground(view, context, attrs, defStyle);
    	
    	int rawId;
    	final TypedArray a;
    	
    	a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FrameLayout, defStyle, 0);
    	rawId = a.getResourceId(R.styleable.FrameLayout_android_foreground, 0);
        // A resource id of 0 means no foreground was specified, so the current foreground stays.
        if(rawId != 0) {
        	view.setForeground(context.getResources().getDrawable(rawId));
        }
        a.recycle();
    }
}
