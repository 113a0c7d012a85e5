/*
 * Arranges child views left to right in rows, starting a new row when the next child would overrun
 * the padded width or asks for a row of its own. onMeasure does all the placement: it measures
 * each visible child, gives it a row number and a top-left position stored in its
 * FlowLayoutParams, and records each row's tallest height in a shared sparse array. onLayout then
 * reads those stored values, centers each child vertically in its row and mirrors positions for
 * right-to-left layouts, so a measure pass must run before layout. Gaps are the layout-wide
 * attributes plus optional per-child ones.
 */
package com.zenrivio.widget;

import com.zenrivio.batteryoptimizer.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.zenrivio.debug.DebugLog;

public class WraperLayout extends ViewGroup {

    /**
     * Maps a row number to the tallest measured child height in that row; onMeasure writes it and
     * onLayout reads it to center children.
     */
    private SparseIntArray lineHeights = new SparseIntArray();

    /**
     * Layout-wide gaps in pixels, added to each child's own gap rather than replacing it.
     */
    private int horizontalGap = 0;

    private int verticalGap = 0;

    /**
     * Created from code, this constructor reads no attributes, so both gaps stay 0.
     */
    public WraperLayout(Context context) {
        super(context);
    }

    public WraperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.WraperLayout);
        horizontalGap = a.getDimensionPixelSize(
                R.styleable.WraperLayout_horizontalGap, 0);
        verticalGap = a.getDimensionPixelSize(
                R.styleable.WraperLayout_verticalGap, 0);
        a.recycle();
    }

    public WraperLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Available row width without horizontal padding; it only decides wrapping when the width
        // mode is not UNSPECIFIED.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingRight() - getPaddingLeft();
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int lineHeight = 0;
        int lineWidth = 0;
        int totalWidth = 0;
        int totalHeight = 0;
        int lineNum = 0;
        // Y offset of the current row, relative to the top padding.
        int top = 0;
        boolean anyVisible = false;
        int viewCount = getChildCount();
        for (int i = 0; i < viewCount; i++) {
            android.view.View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
                continue;

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
            // Children are measured against the parent spec minus padding, so a child can be at
            // most as wide as the content area.
            child.measure(getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight(), lp.width),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop()
                            + getPaddingBottom(), lp.height));
            int childw = child.getMeasuredWidth();
            int childh = child.getMeasuredHeight();

            // The gap before this child and, when it starts a new row, the gap above that row both
            // come from this child's params plus the layout gaps.
            int hGap = getHorizontalSpacing(lp);
            int vGap = getVerticalSpacing(lp);

            // True only for the first visible child, so GONE children before it add no gap.
            boolean isFirst = !anyVisible;
            anyVisible = true;
            // Running right edge of the row: with 10-pixel gaps, children 40 and 50 wide give 40,
            // then 40 + 50 + 10 = 100.
            lineWidth = isFirst ? childw : (lineWidth + childw + hGap);
            // need wrap(new line)
            boolean needWrap = (modeWidth != MeasureSpec.UNSPECIFIED && lineWidth > sizeWidth)
                    || lp.notAppend;
            // With a sizeWidth of 100, adding a 30-wide child to an edge of 100 gives 140 and
            // wraps, while exactly 100 still fits; under UNSPECIFIED width only notAppend breaks
            // rows.
            if (needWrap) {
                lineWidth = childw;
                // The first visible child stays on row 0 at top 0 even with notAppend; later wraps
                // move down by the finished row's height plus this child's vertical gap.
                top = (isFirst ? 0 : (top + lineHeight + vGap));
                lineHeight = childh;
                if (!isFirst) {
                    lineNum++;
                }
            } else {
                // Row height is the tallest child so far, so the put below leaves the row's
                // maximum once the row ends.
                lineHeight = Math.max(lineHeight, childh);
            }

            lp.setLine(lineNum);
            lineHeights.put(lineNum, lineHeight);

            // layout view
            int left = getPaddingLeft() + (lineWidth - childw);
            // Left is derived from the right edge: lineWidth minus this child's width, so in the
            // 40/50 example the second child sits at paddingLeft + 50.
            int childTop = getPaddingTop() + top;
            if (DebugLog.isLoggable("WraperLayout", Log.DEBUG)) {
                DebugLog.debug("WraperLayout", "set  i " + i);
                DebugLog.debug("WraperLayout", "set  left " + left);
                DebugLog.debug("WraperLayout", "set  top " + (childTop));
            }
            // These positions are what onLayout places children at; only a measure pass refreshes
            // them.
            lp.setPosition(left, childTop);
            totalWidth = Math.max(totalWidth, lineWidth);
        }
        // Height is the last row's top plus its height; with no visible children both are 0 and
        // only padding remains.
        totalHeight = top + lineHeight;

        // apply padding
        totalWidth = getPaddingLeft() + getPaddingRight() + totalWidth;
        totalHeight = totalHeight + getPaddingBottom() + getPaddingTop() + 0;

        // measuredWidth
        final int w = resolveSize(totalWidth, widthMeasureSpec);

        // measuredHeight
        final int h = resolveSize(totalHeight, heightMeasureSpec);

        // resolveSize keeps the desired size for UNSPECIFIED, uses the spec size for EXACTLY, and
        // caps at the spec size for AT_MOST.
        setMeasuredDimension(w, h);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children added with other params are converted through generateLayoutParams, which
        // matters because measure and layout cast every child's params to FlowLayoutParams.
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    /**
     * Used for children added without params: wrap content both ways, zero gaps, no forced row
     * break.
     */
    protected FlowLayoutParams createDefaultLayoutParams() {
        return new FlowLayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    public FlowLayoutParams createLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    /**
     * Only width and height carry over from the source; gaps, row and notAppend start at their
     * defaults.
     */
    protected FlowLayoutParams copyLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(LayoutParams p) {
        return copyLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    /**
     * Child gap plus layout gap, e.g. layout 8 plus child 4 gives 12.
     */
    private int getVerticalSpacing(FlowLayoutParams lp) {
        return lp.verticalGap + verticalGap;
    }

    private int getHorizontalSpacing(FlowLayoutParams lp) {
        return lp.horizontalGap + horizontalGap;
    }

    @SuppressLint("NewApi")
    public boolean isLayoutRtl() {
        // getLayoutDirection is only called on API 17 and later; older devices always report
        // left-to-right.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                : false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            android.view.View child = getChildAt(i);
            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
            // The row number and position were written by onMeasure.
            int lineNum = lp.line;
            int height = lineHeights.get(lineNum);
            // center the child vertically within its line
            int centerOffset = (height - child.getMeasuredHeight() + 1) / 2;
            int width = child.getMeasuredWidth();
            int height0 = child.getMeasuredHeight();
            boolean isLayoutRTL = isLayoutRtl();
            int cl = lp.left;
            // The child's top is its stored row top plus the centering offset.
            int cr = lp.top + centerOffset;
            // For example, with width 200 and no padding, a 50-wide child at left 50 moves to 200
            // - 0 - 50 - 50 = 100.
            if (isLayoutRTL) {
                // Mirrors the child's offset within the padded content area for right-to-left
                // layouts.
                cl = getWidth() - getPaddingRight() - (lp.left - getPaddingLeft()) - width;
            }
            if (DebugLog.isLoggable("WraperLayout", Log.DEBUG)) {
                DebugLog.debug("WraperLayout", "after child index = " + i);
                DebugLog.debug("WraperLayout", "after the left is " + cl);
                DebugLog.debug("WraperLayout", "after the top is " + cr);
                DebugLog.debug("WraperLayout", "after width is " + width);
                DebugLog.debug("WraperLayout", "after height is " + height0);
            }
            child.layout(cl, cr, cl + child.getMeasuredWidth(), cr +
                    child.getMeasuredHeight());
        }
    }

    /**
     * Holds both inputs from XML (per-child gaps and notAppend) and outputs of measure (row, left,
     * top) that onLayout reads back.
     */
    public static class FlowLayoutParams extends LayoutParams {
        private int line = 0;

        private int horizontalGap = 0;

        private int verticalGap = 0;

        /**
         * When true the child starts a new row, except as the first visible child.
         */
        private boolean notAppend;

        private int left;

        private int top;

        public FlowLayoutParams(int width, int height) {
            super(width, height);
            notAppend = false;
        }

        /**
         * Reads per-child attributes in pixels, defaulting to zero gaps and no forced break.
         */
        public FlowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.WraperLayout_Layout);
            horizontalGap = a
                    .getDimensionPixelSize(
                            R.styleable.WraperLayout_Layout_layout_horizontalGap,
                            0);
            verticalGap = a
                    .getDimensionPixelSize(
                            R.styleable.WraperLayout_Layout_layout_verticalGap,
                            0);
            notAppend = a
                    .getBoolean(
                            R.styleable.WraperLayout_Layout_layout_notAppend,
                            false);
            a.recycle();
        }

        public FlowLayoutParams(LayoutParams p) {
            super(p);
        }

        public void setPosition(int left, int top) {
            this.left = left;
            this.top = top;
        }

        public void setLine(int line) {
            this.line = line;
        }
    }

}
