package com.zenrivio.sc.widget;

import android.support.v4.view.ViewPager;

/**
 * Binds a ViewPager and listens to its page changes, so implementations can track the current
 * page.
 */
public interface ViewPagerBinder extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager viewPager);

    /**
     * Set current item.
     *
     * @param item index of item
     */
    void setCurrentItem(int item);
}
