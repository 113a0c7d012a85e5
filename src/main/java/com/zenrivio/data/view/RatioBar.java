package com.zenrivio.data.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenrivio.library.resources.R;

public class RatioBar extends LinearLayout{
    private View leftBar;
    private View rightBar;
    private LayoutParams leftParams;
    private LayoutParams rightParams;

    public RatioBar(Context context) {
        super(context);
        initViews();
    }

    public RatioBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @SuppressLint("NewApi")
    public RatioBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        this.setOrientation(HORIZONTAL);
        leftBar = new View(getContext());
        rightBar = new View(getContext());
        // Both bars start with equal weight 5, giving a 50/50 split until setRatio is called.
        leftParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 5);
        rightParams = new LayoutParams( 0, LayoutParams.MATCH_PARENT, 5);
        this.addView(leftBar, leftParams);
        this.addView(rightBar, rightParams);
    }

    /**
     * Sets the two bar widths in proportion to left and right, e.g. 30 and 70 give a 3:7 split.
     * When both are non-zero, any share under 5% or over 95% becomes 5:95 or 95:5, so the smaller
     * bar stays visible.
     */
    public void setRatio(int left, int right) {
        if (left != 0 && right != 0) {
            // Adding 0.0f makes the division floating point; integer division would give 0 for any
            // left smaller than the total.
            float ratio = left / (left + right + 0.0f);
            if (ratio < 0.05) {
                right = 95;
                left = 5;
            } else if (ratio > 0.95) {
                right = 5;
                left = 95;
            }
        }
        leftParams.weight = left;
        rightParams.weight = right;
        requestLayout();

        // The Runnable needs effectively final copies of the ratio values it uses after the clamp.
        final int l = left;
        final int r = right;
        // Posted so the style is chosen after the layout pass, once the bars have window
        // positions.
        this.post(new Runnable() {

            @Override
            public void run() {
                int radius = getRadius();
                int[] location = new int[2];
                leftBar.getLocationInWindow(location);
                int[] locationR = new int[2];
                rightBar.getLocationInWindow(locationR);
                // Whichever bar is further left on screen gets the blue style, so an RTL layout
                // that mirrors the order still shows blue first.
                if (location[0] < locationR[0]) {
                    applyBlueStyle(!(r == 0), radius, leftBar);
                    applyGrayStyle(!(l == 0), radius, rightBar);
                } else {
                    applyGrayStyle(!(r == 0), radius, leftBar);
                    applyBlueStyle(!(l == 0), radius, rightBar);
                }
            }
        });
    }

    private int getRadius() {
        int heightMeasureSpec;
        // Before the first measure the height is 0, so the layout-param or 20dp default is used
        // instead.
        int height = getMeasuredHeight() > 0 ? getMeasuredHeight() : getDefaultHeight();
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.AT_MOST);
        leftBar.measure(heightMeasureSpec, heightMeasureSpec);
        return leftBar.getMeasuredHeight() / 2;
    }

    private int getDefaultHeight() {
        ViewGroup.LayoutParams params = this.getLayoutParams();
        if (params != null && params.height > 0) {
            // params.height is already in pixels here, yet it is converted again as if it were dp.
            return (int) dpToPx(params.height);
        } else {
            return (int) dpToPx(20);
        }
    }

    private void applyGrayStyle(boolean update, int radius, View v) {
        GradientDrawable drawable = new GradientDrawable();
        // The white 3dp stroke draws a gap where the two bars meet.
        drawable.setStroke((int) dpToPx(3), Color.parseColor("white"));
        drawable.setColor(Color.parseColor("#ff999999"));
        v.setBackgroundDrawable(drawable);
    }

    private void applyBlueStyle(boolean update, int radius, View v) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke((int) dpToPx(3), Color.parseColor("white"));
        drawable.setColor(getResources().getColor(
                R.color.dm_color_text_blue));
        v.setBackgroundDrawable(drawable);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                        .getDisplayMetrics());
    }

}
