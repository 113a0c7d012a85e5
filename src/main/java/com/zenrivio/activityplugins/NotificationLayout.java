/*
 * Draws an upward arrow bitmap over the children of this frame layout, pointing at an anchor view.
 * setAnchorView records the anchor's horizontal center in screen coordinates and pads the top so
 * the content sits below the arrow. dispatchDraw then converts that center to this view's own
 * coordinates when placing the arrow.
 */
package com.zenrivio.activityplugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenrivio.framework.resources.R;

public class NotificationLayout extends FrameLayout {

    /**
     * Screen x of the anchor's center, which stays 0 until setAnchorView is called.
     */
    int anchorCenterX = 0;

    Bitmap arrowBitmap;
    /**
     * Field initializers run after the FrameLayout constructor, so getContext is already valid
     * here.
     */
    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

    public NotificationLayout(Context context) {
        this(context, null);
    }
    public NotificationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize arrow bitmap for upper portion
        arrowBitmap = BitmapFactory.decodeResource(
            context.getResources(), R.drawable.notification_arrow_up);
    }

    public void setAnchorView (View anchor)
    {
        // compute arrow location from anchor location
        int [] anchorLoc = new int[2];
        anchor.getLocationOnScreen(anchorLoc);
        // MeasureSpec.getSize strips the mode bits, leaving the pixel size from the anchor's last
        // measure pass. An unmeasured anchor gives 0.
        int anchorWidth = MeasureSpec.getSize(anchor.getMeasuredWidth());
        int anchorHeight = MeasureSpec.getSize(anchor.getMeasuredHeight());
        Rect anchorRect = new Rect(anchorLoc[0], anchorLoc[1], anchorLoc[0] + anchorWidth,
            anchorLoc[1] + anchorHeight);
        // An anchor at screen x 100 that is 40 pixels wide gives a center of 120.
        anchorCenterX = anchorRect.centerX();

        // add padding so the contents does not overlap with the arrow
        float paddingOffset = dipToPixels(10, getContext());
        // The top padding is the arrow height minus the offset. At density 2, dipToPixels(10)
        // returns 10, so a 24-pixel arrow gives 14 pixels of padding and lets the content overlap
        // the arrow by the offset.
        setPadding(0, (int)(arrowBitmap.getHeight() - paddingOffset), 0, 0);

        // redraw the arrow to adjust arrow position
        invalidate (new Rect(0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight()));
    }

    // returns half of the pixel size of the given dip value, truncated
    public static float dipToPixels(float dipValue, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 10 dip at density 1.5 gives 7.5, which is truncated to 7.
        return (int)(dipValue * density * 0.5f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first so that the arrow ends up on top of them.
        super.dispatchDraw (canvas);
        Paint p = new Paint();

        int [] loc = new int [2];
        // The layout's screen position turns the anchor center into a local x. The display-width
        // terms below cancel, leaving anchorCenterX minus this view's screen x minus half the
        // arrow width: 120 - 20 - 15 = 85 for a layout at x 20 and a 30-pixel arrow.
        getLocationOnScreen(loc);

        // draw the arrow horizontally centered on the anchor
        canvas.drawBitmap (arrowBitmap, windowManager.getDefaultDisplay().getWidth() -
            loc[0] - windowManager.getDefaultDisplay().getWidth() + anchorCenterX
            - (arrowBitmap.getWidth() / 2), 0, p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
