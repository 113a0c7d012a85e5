/*
 * A report card that reuses all of CommonCardView's setup and differs only in the layout it
 * inflates into itself. That setup covers the icon, title, description, action and close buttons,
 * and gesture listeners.
 */
package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.zenrivio.resources.ui.R;

public class AdCardViewA extends CommonCardView {
    public AdCardViewA(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AdCardViewA(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdCardViewA(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdCardViewA(Context context) {
        super(context);
    }

    /**
     * Called from CardView.initAttributes inside the super constructor. The layout chosen here
     * must therefore hold every view id that CardView and CommonCardView look up, including the
     * icon, detail text, action button and close icon.
     */
    @Override
    protected void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.report_card_item_insurance_a, this);
    }
}
