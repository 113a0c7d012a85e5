/*
 * Draws a square ring made of an outer stroke, a filled interior, an inner filled circle and a
 * centre logo, topped by either a static progress arc or a spinning arc. onMeasure forces a square
 * size and computes the centre, radius and rectangles that onDraw uses, so drawing relies on
 * measure having run. startSpin posts spinRunnable, which turns the arc 5 degrees, switches the
 * logo to the next frame every third tick and invalidates. Each onDraw made while spinning
 * schedules the next tick after movingUpdateInterval. stopSpin and onDetachedFromWindow end the
 * loop, and detaching also recycles the logo and drops the frame list.
 */
package com.zenrivio.sc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenrivio.sc.utils.ColorProvider;
import com.zenrivio.storage.resources.R;

/**
 * 自定义进度条，在需要的时候开始动画显示，动画需要一个图片列表， 动画已完成的进度用另外的颜色显示，设置的进度信息作为图标等控件显示使用
 * 该进度条在适当的时候应该停止播放,不然会消耗电池的电量。 注意：在退出响应的Ｕｉ界面的时候需要调用
 * onDetachedFromWindow()销毁中间实例
 * 
 */
public class ProgressRing extends View {

    /**
     * 最外层圆圈宽度画笔
     */
    private Paint outerRingPaint;

    /**
     * 外圆圈的宽度
     */
    private float outerRingStrokeWidth;

    /**
     * 由圆圈画笔的颜色
     */
    private int outerRingColor;

    /**
     * 内部填充颜色
     */
    private int outerFillColor;

    /**
     * 内部填充区域的画笔
     */
    private Paint innerFillPaint;

    /**
     * 最外面圆的半径，默认等于圆圈中间距离
     */
    private float centerX;
    /**
     * Both are measured from the square min, so an uneven size spec keeps the centre in the
     * drawn square.
     */
    private float centerY;
    /**
     * Radius of the arc path, inset by half the progress stroke so that stroke fits in the square.
     */
    private float radius;

    /**
     * 最中心圆的半径
     */
    private float innerRingRadius;

    /**
     * 中间圆圈的画笔
     */
    private Paint innerRingPaint;

    /**
     * 中间区域内图标的显示区间
     */
    private RectF logoRect = new RectF();

    /**
     * 中间圆圈填充区域的颜色
     */
    private int innerRingColor;

    /**
     * 中间区域的bitmap
     */
    private Bitmap logoBitmap;

    /**
     * 进度圆圈所在的边框
     */
    private RectF progressRect = new RectF();

    /**
     * 画出圆圈的范围
     */
    private Paint progressPaint;

    /**
     * Arc colour used only when no progressColorChooser is set.
     */
    private int progressColor;

    private float progressStrokeWidth;

    /**
     * 进度的最大值
     */
    private int progressMax;

    /**
     * 当前进度
     */
    private int progressCurrent;

    /**
     * 旋转动画的画笔
     */
    private Paint movingPaint;

    /**
     * 旋转动画显示区域的矩形
     */
    private RectF movingRect;

    /**
     * 动画开始的角度
     */
    private int movingStartAngle;

    /**
     * 角度
     */
    private int movingSweepAngle;

    /**
     * 动画更新时间间隔
     */
    private int movingUpdateInterval;

    /**
     * 是否正在旋转的标识
     */
    private boolean spinning = false;

    /**
     * 画笔的颜色
     */
    private int movingColor;

    /**
     * Resource ids of the logo frames cycled while spinning. setAnimFrames keeps the first list
     * given, and detach clears it.
     */
    private int[] animFrames;

    /**
     * Counts ticks 0..2. The logo changes frame when it reads 0, which is every third tick.
     */
    private int frameCounter = 0;

    /**
     * When set, it picks the arc colour from progressCurrent on each non-spinning draw, overriding
     * progressColor.
     */
    private ColorProvider progressColorChooser;

    /**
     * 画笔宽带
     */
    private float movingStrokeWidth;

    /**
     * 动画实现的内部类
     */
    private Runnable spinRunnable = new Runnable() {
        public void run() {
            movingStartAngle += 5;
            movingStartAngle = movingStartAngle % 360;

            // At the default 50 ms interval, the arc moves 5 degrees per tick and the logo changes
            // every third tick, roughly every 150 ms.
            int counterRemander = frameCounter % 3;

            boolean switchFrame = false;
            if (counterRemander == 0) {
                switchFrame = true;
            }

            frameCounter = (frameCounter + 1) % 3;

            if (switchFrame && animFrames != null && animFrames.length > 0) {
                // The index advances before use, so the first frame shown is index 1 and then it
                // wraps, e.g. with 4 frames: 1, 2, 3, 0.
                animFrameIndex = animFrameIndex + 1;
                animFrameIndex = animFrameIndex % animFrames.length;
                setLogoImage(animFrames[animFrameIndex]);
            }
            // The next tick is not posted here; onDraw posts it, so the loop runs only while the
            // view keeps being drawn.
            invalidate();
        }
    };

    /**
     * 当前显示的动画帧的索引
     */
    private int animFrameIndex = 0;

    /**
     * 构造函数
     * 
     * @param context
     */
    public ProgressRing(Context context) {
        this(context, null);
    }

    public ProgressRing(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initAttributes(attrs, defStyle);
    }

    /**
     * 初始化属性
     * 
     * @param attrs
     * @param defStyle
     */
    private void initAttributes(AttributeSet attrs, int defStyle) {
        
        // defStyle is passed as the default style attribute. Values absent from both the layout
        // and the theme take the defaults given below.
        TypedArray styledAttributes = this.getContext().obtainStyledAttributes(attrs, R.styleable.ProgressRing, defStyle, 0);

        outerRingColor = styledAttributes.getColor(R.styleable.ProgressRing_outer_ring_stroke_color,
                Color.rgb(255, 0, 0));
        outerRingStrokeWidth = styledAttributes.getDimension(R.styleable.ProgressRing_outer_ring_stroke_width, 2f);

        outerFillColor = styledAttributes.getColor(R.styleable.ProgressRing_outer_ring_fill_color,
                Color.rgb(255, 255, 255));

        // A radius of 0 leaves the inner circle and the logo area empty.
        innerRingRadius = styledAttributes.getDimension(R.styleable.ProgressRing_inner_ring_radius, 0f);
        // Defaults to the interior fill colour, so the inner circle blends in unless
        // inner_ring_fill_color is set.
        innerRingColor = styledAttributes.getColor(R.styleable.ProgressRing_inner_ring_fill_color, outerFillColor);

        progressColor = styledAttributes.getColor(R.styleable.ProgressRing_progress_ring_stroke_color,
                Color.rgb(0, 255, 0));
        progressStrokeWidth = styledAttributes.getDimension(R.styleable.ProgressRing_progress_ring_stroke_width, 3f);
        progressMax = styledAttributes.getInteger(R.styleable.ProgressRing_progress_max, 100);
        progressCurrent = styledAttributes.getInteger(R.styleable.ProgressRing_progress_current, 0);

        // The default of -90 starts the spinning arc at 12 o'clock, because Android angles start
        // at 3 o'clock and run clockwise.
        movingStartAngle = styledAttributes.getInteger(R.styleable.ProgressRing_moving_ring_start_angle, -90);
        movingSweepAngle = styledAttributes.getInteger(R.styleable.ProgressRing_moving_ring_sweep_angle, 60);
        movingColor = styledAttributes.getColor(R.styleable.ProgressRing_moving_ring_stroke_color,
                Color.rgb(0, 174, 239));
        movingStrokeWidth = styledAttributes.getDimension(R.styleable.ProgressRing_moving_ring_stroke_width, 6f);
        movingUpdateInterval = styledAttributes.getInt(R.styleable.ProgressRing_moving_ring_update_interval, 50);

        // -1 marks a missing logo. Only positive ids are decoded, and a failed decode leaves
        // logoBitmap null.
        int logoImage = styledAttributes.getResourceId(R.styleable.ProgressRing_logo_image, -1);

        if (logoImage > 0) {
            Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), logoImage);
            if (logoBitmap != null) {
                this.logoBitmap = logoBitmap;
            }
        }

        styledAttributes.recycle();

        // Paints are set up once here; the setters afterwards change only their colours.
        outerRingPaint = new Paint();
        outerRingPaint.setStyle(Paint.Style.STROKE);
        outerRingPaint.setAntiAlias(true);
        outerRingPaint.setStrokeWidth(outerRingStrokeWidth);
        outerRingPaint.setStrokeCap(Paint.Cap.SQUARE);
        outerRingPaint.setStrokeJoin(Paint.Join.ROUND);
        outerRingPaint.setColor(outerRingColor);

        innerFillPaint = new Paint();
        innerFillPaint.setAntiAlias(true);
        innerFillPaint.setStyle(Paint.Style.FILL);
        innerFillPaint.setColor(outerFillColor);

        innerRingPaint = new Paint();
        innerRingPaint.setAntiAlias(true);
        innerRingPaint.setStrokeCap(Paint.Cap.SQUARE);
        innerRingPaint.setStrokeJoin(Paint.Join.ROUND);
        innerRingPaint.setStyle(Paint.Style.FILL);
        innerRingPaint.setColor(innerRingColor);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(progressStrokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.SQUARE);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setColor(progressColor);

        movingPaint = new Paint();
        movingPaint.setStyle(Paint.Style.STROKE);
        movingPaint.setAntiAlias(true);
        movingPaint.setStrokeWidth(movingStrokeWidth);
        movingPaint.setStrokeCap(Paint.Cap.SQUARE);
        movingPaint.setStrokeJoin(Paint.Join.ROUND);
        movingPaint.setColor(movingColor);

        movingRect = new RectF();
    }

    /**
     * 设置外圈颜色
     * 
     * @param outerRingColor
     */
    public void setOuterRingColor(int outerRingColor) {
        this.outerRingColor = outerRingColor;
        this.outerRingPaint.setColor(this.outerRingColor);
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int measuredWidth = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
        
        int measuredHeight = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);

        // The smaller side wins, so a 300x200 request is measured as 200x200.
        int min = Math.min(measuredWidth, measuredHeight);

        this.setMeasuredDimension(min, min);

        // With min 200 and a stroke of 3, the radius is 98.5. min / 2 is integer division, so an
        // odd size such as 201 puts the centre at 100.
        this.radius = (min - progressStrokeWidth) / 2f;

        this.centerX = min / 2;
        this.centerY = min / 2;

        float lowX = centerX - radius;
        float lowY = centerY - radius;
        float highX = centerX + radius;
        float highY = centerY + radius;

        progressRect.set(lowX, lowY, highX, highY);

        float inset = outerRingStrokeWidth / 2;

        // Inset by half the outer stroke, so the spinning arc runs inside the outer ring and not
        // on top of it.
        movingRect.set(lowX + inset, lowY + inset, highX - inset, highY - inset);

        lowX = centerX - innerRingRadius;
        lowY = centerY - innerRingRadius;
        highX = centerX + innerRingRadius;
        highY = centerY + innerRingRadius;

        // The logo is scaled into the square that bounds the inner circle.
        logoRect.set(lowX, lowY, highX, highY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
         
        super.onDraw(canvas);

        // Layers go back to front: outer stroke, interior fill, inner circle, then the arc and
        // logo on top.
        canvas.drawCircle(centerX, centerY, radius, this.outerRingPaint);

        // Drawn after the ring, with the radius reduced by a third of its stroke width, so it
        // paints over part of the stroke's inner half and leaves the rest visible.
        canvas.drawCircle(centerX, centerY, radius - outerRingStrokeWidth / 3, this.innerFillPaint);

        canvas.drawCircle(centerX, centerY, innerRingRadius, this.innerRingPaint);

        // While spinning, the progress arc is not drawn; only the moving arc is.
        if (spinning) {
            canvas.drawArc(movingRect, movingStartAngle, movingSweepAngle, false, movingPaint);
            if (logoBitmap != null) {
                canvas.drawBitmap(logoBitmap, null, this.logoRect, null);
            }
            // Each draw replaces any queued frame with the next one, so only one callback waits at
            // a time.
            removeCallbacks(spinRunnable);
            postDelayed(spinRunnable, movingUpdateInterval);
        } else {
            if (this.progressColorChooser != null) {
                progressPaint.setColor(this.progressColorChooser.getColor(progressCurrent));
            } else {
                progressPaint.setColor(progressColor);
            }
            // Sweeps clockwise from 12 o'clock in proportion to progressCurrent / progressMax,
            // e.g. 30 of 100 gives 108 degrees. Float maths keeps fractional angles.
            canvas.drawArc(progressRect, -90, 360.0f * progressCurrent / progressMax,
                    false, progressPaint);
            if (logoBitmap != null) {
                canvas.drawBitmap(logoBitmap, null, this.logoRect, null);
            }
        }

    }

    /**
     * 更新进度条
     * 
     * @param progressCurrent
     * @param color
     */
    public void updateProgress(int progressCurrent, int color) {
        // The colour is stored in progressColor, but a progressColorChooser, if set, still
        // overrides it at draw time.
        this.progressCurrent = progressCurrent;
        this.setProgressColor(color);
        invalidate();
    }

    /**
     * 给进度条赋值
     * 
     * @param progress
     */
    public void setProgress(int progress) {
        // Keeps the current colour, so only the value changes.
        this.updateProgress(progress, progressColor);
    }

    /**
     * 设置进度条的颜色
     * 
     * @param progressColor
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(this.progressColor);
    }

    /**
     * 开始动画
     */
    public void startSpin() {
        this.spinning = true;
        // post runs the first tick on the UI thread; after that, onDraw keeps rescheduling it.
        post(spinRunnable);
    }

    /**
     * 停止动画
     */
    public void stopSpin() {
        if (spinning) {
            // Removing the queued tick and clearing the flag together end the loop, because the
            // next onDraw no longer reposts.
            removeCallbacks(spinRunnable);
            this.spinning = false;
        }
    }

    /**
     * 判断是否正在显示播放动画
     * 
     * @return
     */
    public synchronized boolean isSpinning() {
        return this.spinning;
    }

    /**
     * 设置动画列表 若之前已设置动画列表，则保留之前的列表
     * 
     * @param animFrames
     */
    public void setAnimFrames(int animFrames[]) {
        // Only the first non-empty array is kept, and later calls are ignored until detach clears
        // it. The array is held by reference, so changes to it by the caller show in the
        // animation.
        if (animFrames != null && animFrames.length > 0 && this.animFrames == null) {
            this.animFrames = animFrames;
        }
    }

    /**
     * 清除动画
     */
    private void clearAnimFrames() {
        if (animFrames != null && animFrames.length > 0) {
            animFrames = null;
        }
    }

    /**
     * 设置最中心的logo图片
     * 
     * @param resId
     */
    public void setLogoImage(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An existing logo's width guides downsampling, e.g. a 400 px logo into a 100 px logoRect
        // gives inSampleSize 4. The first logo is decoded at full size.
        if (this.logoBitmap != null) {
            int width = this.logoBitmap.getWidth();
            this.logoBitmap.recycle();
            this.logoBitmap = null;
            // The old bitmap's width is divided by the logo area width to set inSampleSize; values
            // below 1 act as 1, and a logoRect width of 0 before measure falls back to 1.
            int replySample = this.logoRect.width() > 0 ? (int) (width / this.logoRect.width()) : 1;
            options.inSampleSize = replySample;
        } else {
            options.inSampleSize = 1;
        }
        this.logoBitmap = BitmapFactory.decodeResource(this.getResources(), resId, options);
        invalidate();
    }

    /**
     * 通过Bitmap设置最中心Logo的图片
     * 
     * @param logoImage
     */
    public void setLogoImage(Bitmap logoImage) {
        // Recycles the old bitmap unless it is the same object being passed in.
        if (this.logoBitmap != null && this.logoBitmap != logoImage) {
            this.logoBitmap.recycle();
            this.logoBitmap = null;
        }
        // The view takes over the bitmap: it is recycled when replaced or on detach, so it cannot
        // be drawn elsewhere after that.
        this.logoBitmap = logoImage;
        invalidate();
    }

    /**
     * 设置进度条颜色选择器 此处颜色调试器对应进度展示，若为空采用progressColor的颜色显示
     * 
     * @param colorProvider
     */
    public void setProgressColorChooser(ColorProvider colorProvider) {
        // Triggers no redraw; the chooser applies from the next draw.
        this.progressColorChooser = colorProvider;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        this.recycleLogo();
        // Stopping the spin removes the queued tick, so the runnable no longer decodes frames or
        // invalidates after detach.
        this.stopSpin();
        super.onDetachedFromWindow();
    }

    /**
     * 使Logo上的资源回收
     */
    private void recycleLogo() {
        if (logoBitmap != null) {
            logoBitmap.recycle();
            logoBitmap = null;
        }
        // Also drops the frame list, so a later setAnimFrames can install a new one.
        this.clearAnimFrames();
    }
}
