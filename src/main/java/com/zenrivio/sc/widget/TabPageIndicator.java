/*
 * setViewPager builds one equal-width TextView tab per adapter page. It then keeps the tab styling
 * in step with the pager in both directions. A tap calls setCurrentItem, which moves the pager and
 * marks the tab at once. A swipe reaches onPageSelected. selected holds the last marked index so
 * that a repeated callback for the same page does not restyle the tabs.
 */
package com.zenrivio.sc.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The storage screen's row of tabs: one title per page of the bound ViewPager; a tap opens that
 * page and the current page's title is marked.
 */
public class TabPageIndicator extends LinearLayout implements ViewPagerBinder {

    private ViewPager viewPager;
    /**
     * -1 means no tab has been marked yet.
     */
    private int selected = -1;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Listening to the pager is what lets swipes reach onPageSelected.
        pager.addOnPageChangeListener(this);
        // Clearing the old tabs keeps a second binding from stacking a new row after the old one.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // With no adapter the count is 0, no tabs are built, and markSelected has nothing to mark.
        int count = (adapter == null) ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each click listener keeps its own copy of the position.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 24, 8, 24);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            // A width of 0 with weight 1 shares the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        markSelected(pager.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
            // Marks the tab now rather than waiting for the pager's callback.
            markSelected(item);
        }
    }

    private void markSelected(int item) {
        selected = item;
        for (int i = 0; i < getChildCount(); i++) {
            // The children are expected to be the TextViews that setViewPager adds.
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == item);
            tab.setTextColor(i == item ? Color.WHITE : 0xFFB3E5FC);
            tab.setBackgroundColor(i == item ? 0xFF0277BD : 0xFF03A9F4);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Skips restyling when the page is already marked, for example after a tap.
        if (position != selected) {
            markSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
