/*
 * Text view that, when the font attribute is given in layout XML, loads that font file from the
 * app's assets and applies it at construction.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrivio.batteryoptimizer.R;

/**
 * Support custom fonts in layout xml
 */
public class TypefacedTextView extends TextView {

    private String fontPath;

    public TypefacedTextView(Context context) {
        this(context, null);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor preview nothing is loaded, so the preview shows the default font.
        if (!isInEditMode()) {
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    R.styleable.TypefacedTextView);
            fontPath = ta.getString(R.styleable.TypefacedTextView_font);
            ta.recycle();

            // Without the attribute, the typeface from TextView's own attributes stays in place.
            if (null != fontPath) {
                setTypeface(Typeface.createFromAsset(
                        context.getAssets(), fontPath));
            }
        }

    }

}
