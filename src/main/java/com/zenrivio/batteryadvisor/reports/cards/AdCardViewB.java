/*
 * A report card built on the bare CardView. It gets the icon, title, description and gesture
 * hooks, but none of CommonCardView's action or close button wiring.
 */
package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.zenrivio.resources.ui.R;

public class AdCardViewB extends CardView {
    public AdCardViewB(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AdCardViewB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdCardViewB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdCardViewB(Context context) {
        super(context);
    }

    /**
     * Runs during the super constructor, before this class's own constructor body. The layout
     * needs at least the icon and detail views, which CardView dereferences without a null check.
     */
    @Override
    protected void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.report_card_item_insurance_b, this);
    }
}
