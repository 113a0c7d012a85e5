/*
 * Draws the drawable through an image matrix. fitToView resets that matrix to fit and centre the
 * photo whenever the view size or the drawable changes. A pinch goes to onScale, which keeps the
 * total zoom between 1 and 4, and a one-finger move pans the photo only while it is zoomed. Both
 * gestures end in fitInside, which pulls the translation back into bounds. canPanHorizontally
 * reads the same matrix to report whether a drag still has room to pan.
 */
package com.zenrivio.sc.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The photo pager's page: a photo fitted to the view that the user zooms with two fingers
 * (1x to 4x) and drags while zoomed. ExtendedViewPager asks it whether a horizontal drag still
 * pans the photo before it turns the page.
 */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted size, where 1 means the fit set by fitToView; the matrix's own
     * scale is that fit multiplied by this value.
     */
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the resulting total zoom, not the step, so scale stays in [1, 4]. For
                // example, with scale 3 and a detector factor of 1.5 the product 4.5 is clamped to
                // 4, the step becomes 4/3, and scale ends at 4.
                float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fitInside();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so isInProgress below already reflects the
        // current pinch.
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()
                && scale > 1f) {
            // Moves the photo by the distance since the last event, then stores the new position
            // so the next move is relative to it; this runs only while zoomed and not pinching.
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
            fitInside();
        }
        // Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size; fitToView does nothing while the width is still 0.
        fitToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToView();
    }

    /** Whether a drag of dx pixels moves the zoomed photo rather than the pager. */
    public boolean canPanHorizontally(int dx) {
        // For example, with a 1000 px view, a 2000 px wide photo and left at -500, both directions
        // return true; with left at 0, a rightward drag (dx > 0) returns false. The 1 px margins
        // absorb rounding.
        float[] values = new float[9];
        matrix.getValues(values);
        float left = values[Matrix.MTRANS_X];
        float width = imageWidth() * values[Matrix.MSCALE_X];
        // At 1x, or when the scaled photo is no wider than the view, every drag belongs to the
        // pager.
        if (scale <= 1f || width <= getWidth()) {
            return false;
        }
        return dx < 0 ? left + width > getWidth() + 1 : left < -1;
    }

    private float imageWidth() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicWidth();
    }

    /** Shows the whole photo centred, at 1x. */
    private void fitToView() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // For example, a 1080x1920 view and a 2000x1000 photo give fit = min(0.54, 1.92) = 0.54,
        // so the photo shows at 1080x540 and is moved down by 690 to centre it.
        float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(fit, fit);
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2, (getHeight() - d.getIntrinsicHeight() * fit) / 2);
        // A new photo or view size always starts unzoomed.
        scale = 1f;
        setImageMatrix(matrix);
    }

    /** Keeps the zoomed photo covering the view, or centred where it is smaller. */
    private void fitInside() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float w = d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float h = d.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        // On each axis the photo is centred when it is smaller than the view; otherwise the offset
        // is clamped to [view - size, 0]. For example, with view 1000, w 2000 and x 100, dx is
        // -100, which puts the left edge on the view edge.
        float dx = w <= getWidth() ? (getWidth() - w) / 2 - x : Math.min(0, Math.max(getWidth() - w, x)) - x;
        float dy = h <= getHeight() ? (getHeight() - h) / 2 - y : Math.min(0, Math.max(getHeight() - h, y)) - y;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
