package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Sliding drawer whose close listener hears onComplete once the drawer has closed.
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

    public interface OnDrawerCloseListener {
        void onComplete();
    }

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDrawerCloseListener(final OnDrawerCloseListener listener) {
        super.setOnDrawerCloseListener(listener == null ? null
                : new android.widget.SlidingDrawer.OnDrawerCloseListener() {
                    @Override
                    public void onDrawerClosed() {
                        listener.onComplete();
                    }
                });
    }

    /** After a re-creation the drawer shows open again, without the opening animation. */
    public void restoreState() {
        open();
    }
}
