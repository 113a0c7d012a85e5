/*
 * Lets a pager give horizontal drags to a TouchImageView page whenever that image reports it can
 * pan that way, so a swipe turns the page only when the image cannot pan.
 */
package com.zenrivio.sc.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager
{

    public ExtendedViewPager(Context p_context)
    {
        super(p_context);
    }

    public ExtendedViewPager(Context p_context, AttributeSet p_attrs)
    {
        super(p_context, p_attrs);
    }

    @Override
    protected boolean canScroll(View p_v, boolean p_checkV, int p_dx, int p_x, int p_y)
    {
        if (p_v instanceof TouchImageView)
        {
            // The drag delta is negated before the image is asked. A true result makes the pager
            // leave the gesture to the image.
            return ((TouchImageView) p_v).canPanHorizontally(-p_dx);
        }
        return super.canScroll(p_v, p_checkV, p_dx, p_x, p_y);
    }

}
