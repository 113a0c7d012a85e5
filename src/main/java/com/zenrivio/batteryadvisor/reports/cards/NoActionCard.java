/*
 * A card built on the bare CardView with the report_card_no_action layout. It offers icon, title,
 * description and gesture hooks but no action or close buttons.
 */
package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.zenrivio.resources.ui.R;

public class NoActionCard extends CardView {
    public NoActionCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NoActionCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NoActionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoActionCard(Context context) {
        super(context);
    }

    /**
     * Invoked during the super constructor; the layout must supply the icon and detail views that
     * CardView uses without null checks.
     */
    @Override
    protected void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.report_card_no_action, this);
    }


}
