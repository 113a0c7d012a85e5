/*
 * The view holds a level, a status and a full flag, and each setter invalidates so that onDraw
 * repaints. onDraw draws a gray cap over the middle third of the top, a stroked body below it, and
 * a fill rising from the bottom in proportion to level. setBatteryStatus clears the full flag, so
 * showFullyCharged must come after it to stick.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery drawn as an outline filled to the level; the fill is green while charging (state 1)
 * or full, and turns orange and red as the level falls while discharging.
 */
public class BatteryView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int level;
    /**
     * The default status of 2 is not the charging value, so a new view is colored by level.
     */
    private int status = 2;
    private boolean fullyCharged;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLevel(int level) {
        // The level is clamped so the fill stays inside the body: 130 becomes 100 and -5 becomes
        // 0.
        this.level = Math.max(0, Math.min(100, level));
        invalidate();
    }

    public int getLevel() {
        return level;
    }

    public void setBatteryStatus(int status) {
        this.status = status;
        fullyCharged = false;
        invalidate();
    }

    public void showFullyCharged() {
        fullyCharged = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is at least 2 px, so a width of 96 gives 4 px. The cap takes one twelfth of
        // the height.
        float w = getWidth(), h = getHeight(), stroke = Math.max(2f, w / 24f), cap = h / 12f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        rect.set(w / 3f, 0, w * 2f / 3f, cap);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        rect.set(stroke / 2f, cap, w - stroke / 2f, h - stroke / 2f);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.FILL);
        // A level above 40 is green whatever the status. Otherwise 21 to 40 is orange and 0 to 20
        // is red.
        if (fullyCharged || status == 1 || level > 40) {
            paint.setColor(Color.rgb(67, 160, 71));
        } else {
            paint.setColor(level > 20 ? Color.rgb(245, 124, 0) : Color.rgb(211, 47, 47));
        }
        // Example: h=120, cap=10 and stroke=4 give inner=102. At level 50 the fill then runs from
        // y=63 down to y=114.
        float inner = h - cap - 2 * stroke;
        rect.set(stroke * 1.5f, h - stroke * 1.5f - inner * level / 100f, w - stroke * 1.5f, h - stroke * 1.5f);
        canvas.drawRect(rect, paint);
    }
}
