/*
 * Draws a ring or filled sector whose arc follows a progress value, with an optional centre image
 * and a size label under the ring. setProgress stores the target and sends message 1 to the
 * handler. The handler then steps displayedProgress by one toward progress every 60 ms and calls
 * postInvalidate, so onDraw grows or shrinks the arc one unit at a time in movingColor until the
 * two values meet. While spinning is set, the handler instead turns spinAngle by 5 degrees every
 * 10 ms, and onDraw draws a 90-degree arc at that angle. Bitmaps are recycled in
 * onDetachedFromWindow and decoded again in onAttachedToWindow.
 */
package com.zenrivio.sc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.storage.resources.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的圆形进度 绘制圆形进度条，其中包含了中心的文本和对应的图片显示。
 *
 */
public class CircleProgressBar extends View {

    /**
     * Progress value that is actually drawn. The handler moves it one step per message toward
     * progress, so it lags behind the value passed to setProgress while an animation runs.
     */
    private int displayedProgress = 0;

    /**
     * 这个属性不能直接使用，
     * 需要通过setProgress()方法为其赋予新值，
     * 在setProgress()中启动动画
     */
    private int progress;

    /**
     * Scales the label while the arc is moving: onDraw shows displayedProgress / max of this
     * value, e.g. 40 of max 100 with totalValue 2000 shows 800.
     */
    private long totalValue;
    /**
     * Shown as the label once displayedProgress has caught up with progress.
     */
    private long targetValue;
    private long timeStamp = 0;


    /**
     * 当前绘制动画图片的索引
     */
    private int imageIndex = 0;

    /**
     * 动画标识
     */
    private boolean progressChanging = false;
    /**
     * When set, onDraw draws the images frames one per draw instead of centerBitmap, and the
     * handler keeps posting refreshes.
     */
    private boolean imageAnimating = false;
    private boolean spinning = false;

    /**
     * Start angle in degrees of the 90-degree spinning arc, kept in 0..355 by the handler's
     * modulo.
     */
    private int spinAngle = 0;


    /**
     * 动画需要的darwable列表
     */
    private List<Bitmap> images;

    /** 动画需要的darwable id列表 */
    private int[] imageIds;

    /**
     * 动画handler，主要用于完成刷新UI动画
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 1 is the only frame tick. Each run redraws and then picks which loop
            // continues: spinning wins and ticks every 10 ms; otherwise a progress or image
            // animation ticks every 60 ms; when neither is active, pending ticks are removed and
            // the loop stops.
            case 1: {
                CircleProgressBar.this.postInvalidate();

                if (spinning) {

                    spinAngle += 5;
                    spinAngle = spinAngle % 360;
                    DebugLog.debug("mHandler", "mHandler1");
                    handler.sendEmptyMessageDelayed(1, 10);
                } else if (progressChanging || imageAnimating) {
                    DebugLog.debug("mHandler", "mHandler2");
                    // One unit per tick, so going from 10 to 40 takes 30 ticks, about 1.8 s at 60
                    // ms each.
                    if (progress > displayedProgress) {
                        displayedProgress++;
                    } else if (progress < displayedProgress) {
                        displayedProgress--;
                    } else {
                        // The flag clears once the values match, but a tick is still posted below.
                        // That next tick stops the loop unless imageAnimating keeps it going.
                        progressChanging = false;
                    }

                    handler.sendEmptyMessageDelayed(1, 60);
                } else {
                    handler.removeMessages(1);
                    DebugLog.debug("mHandler", "mHandler");
                }

                break;
            }
            }
        }
    };

    /** 圆形背景颜色 */
    private int roundColor;

    /** 圆形进度条颜色 */
    private int roundProgressColor;

    /** 进度变化的动画颜色 */
    private int movingColor;

    /** 圆形下方文字颜色 */
    private int textColor;

    /** 圆形下方文字大小 */
    private float textSize;

    /** 圆形与下方文字的间距 */
    private float textMargin;

    /** 圆环宽度 */
    private float roundWidth;

    /** 进度条最大值 */
    private int max;

    /** 字体是否需要显示 */
    private boolean textDisplayable;

    /** 圆形进度条风格 */
    private int style;

    /** 圆形中间显示的图标 */
    private int imageRes;

    /** 是否显示圆形中间的图标 */
    private boolean imageShow;

    /**
     * 百分比下显示的内容
     */
    private String percentFormat;

    /**
     * Size下显示的内容
     */
    private String textFormat;

    /** 中间图片的bitmap */
    private Bitmap centerBitmap;

    /** 文字画笔 */
    private Paint textPaint;

    /** 圆形进度条画笔 */
    private Paint circlePaint = new Paint();

    /**
     * 构造函数
     * 
     * @param context
     */
    public CircleProgressBar(Context context) {
        this(context, null);
    }

    /**
     * 构造函数，通过属性创建自定义的圆形进度条
     * 
     * @param context
     * @param attrs
     *            属性
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 构造函数，通过属性创建自定义的圆形进度条
     * 
     * @param context
     * @param attrs
     *            属性
     * @param defStyle
     */
    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // 获取自定义属性
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBarStyle);
        // Each attribute falls back to the default shown when the layout does not set it.
        roundColor = mTypedArray.getColor(R.styleable.CircleProgressBarStyle_circleColor2, 0xFFFF0000);
        roundProgressColor = mTypedArray.getColor(R.styleable.CircleProgressBarStyle_circleUsedColor, 0xFF00FF00);
        movingColor = mTypedArray.getColor(R.styleable.CircleProgressBarStyle_circleProgressColorMoving2, 0xFF00FF00);
        textColor = mTypedArray.getColor(R.styleable.CircleProgressBarStyle_summaryTextColor, 0xFF00FF00);
        textSize = mTypedArray.getDimension(R.styleable.CircleProgressBarStyle_summaryTextSize, 15);
        textMargin = mTypedArray.getDimension(R.styleable.CircleProgressBarStyle_summaryTextMargin, 0);
        roundWidth = mTypedArray.getDimension(R.styleable.CircleProgressBarStyle_circleWidth2, 5);
        max = mTypedArray.getInteger(R.styleable.CircleProgressBarStyle_max2, 100);
        textDisplayable = mTypedArray.getBoolean(R.styleable.CircleProgressBarStyle_isTextDisplay2, true);
        style = mTypedArray.getInt(R.styleable.CircleProgressBarStyle_style2, 0);
        imageRes = mTypedArray.getResourceId(R.styleable.CircleProgressBarStyle_image2, 0);
        imageShow = mTypedArray.getBoolean(R.styleable.CircleProgressBarStyle_isImageDisplay2, true);
        // These two have no default and stay null when the attribute is missing; onDraw handles a
        // null textFormat.
        percentFormat = mTypedArray.getString(R.styleable.CircleProgressBarStyle_summaryTextInPercentage);
        textFormat = mTypedArray.getString(R.styleable.CircleProgressBarStyle_summaryTextInSize);

        // Decoding happens before recycle() because imageRes was read from the TypedArray; a
        // resource id of 0 leaves centerBitmap unset, and onDraw then skips it.
        centerBitmap = BitmapFactory.decodeResource(getResources(), imageRes);
        mTypedArray.recycle();

        // 画笔
        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        // With left alignment, onDraw subtracts half the measured width itself to centre the
        // label.
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制函数

        // 绘制背景的圆
        int centerX = getWidth() / 2;
        // A local copy is used, so the field keeps its value for when the text is shown again.
        float textArea = textSize;
        if (!textDisplayable) {
            textArea = 0;
        }
        // The ring is centred in the space above the label. With height 200, textSize 20 and
        // margin 10, the centre is at 85; with roundWidth 5 the radius is 82, so the stroke stays
        // inside.
        float newCenterY = (getHeight() - textArea - textMargin) / 2;
        int centerY = (int) (newCenterY);
        int radius = (int) (centerY - roundWidth / 2);

        circlePaint.setColor(roundColor);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(roundWidth);
        circlePaint.setAntiAlias(true);
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        // 绘制显示的Text
        if (textDisplayable) {
            float percentage = (float) displayedProgress / max;
            long value = 0;
            // While the arc is moving, the label is derived from the drawn fraction. Once settled,
            // it shows targetValue exactly rather than a product rounded through float.
            if (progress == displayedProgress) {
                value = targetValue;
            } else {
                value = (long) (percentage * totalValue);
            }
            String text = "";
            // textFormat comes from an optional attribute; when it is missing the formatted size is
            // shown alone. It takes one argument, the formatted size.
            text = String.format(this.textFormat != null ? this.textFormat : "%s", SizeFormatter.formatSize(this.getContext(), value, 1));
            float textWidth = this.textPaint.measureText(text);

            // Drawn only in ring style 0 and only for a positive value. Using getHeight() as the
            // baseline puts the text at the bottom of the view.
            if (value > 0 && style == 0) {
                canvas.drawText(text, centerX - textWidth / 2, getHeight(), textPaint);
            }
        }

        // 绘制显示的图标
        if (imageShow) {
            if (imageAnimating) {
                DebugLog.debug("RoundProgressBar", "imageid=" + imageIndex);
                // Wraps the frame index back to the first frame. setImages fills images with one
                // bitmap per id, so the two have the same length.
                if (imageIndex >= imageIds.length) {
                    imageIndex = 0;
                }
                // 如果是正在动画，直接获取对应的资源
                centerBitmap = images.get(imageIndex);
                canvas.drawBitmap(centerBitmap, centerX - centerBitmap.getWidth() / 2, centerY
                        - centerBitmap.getHeight() / 2, circlePaint);
                // 显示下一张
                imageIndex += 1;
            } else if (centerBitmap != null) {
                canvas.drawBitmap(centerBitmap, centerX - centerBitmap.getWidth() / 2, centerY
                        - centerBitmap.getHeight() / 2, circlePaint);
            }
        }

        circlePaint.setStrokeWidth(roundWidth);// 设置圆环的宽度
        // roundProgressColor marks a settled arc, and movingColor marks one that displayedProgress
        // is still stepping toward.
        if (progress == displayedProgress) {
            circlePaint.setColor(roundProgressColor);
        } else {
            circlePaint.setColor(movingColor);// 设置进度的颜色
        }
        RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);// 用于定义的圆弧的形状和大小的界限

        switch (style) {
        case 0: { // 圆环
            circlePaint.setStyle(Paint.Style.STROKE);

            if (spinning) {
                circlePaint.setColor(movingColor);
                canvas.drawArc(oval, spinAngle, 90, false, circlePaint);
            } else {
                // Starts at 270 degrees (12 o'clock) and sweeps clockwise with integer maths, e.g.
                // 360 * 25 / 100 = 90 degrees. A max of 0 gives an empty sweep instead of a
                // division.
                canvas.drawArc(oval, 270, max == 0 ? 0 : 360 * displayedProgress / max, false, circlePaint); // 根据进度画圆弧
            }
            break;
        }
        case 1: { // 实心扇形
            // 设置实心
            this.circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // While the target progress is 0, style 1 draws nothing past the background ring, even
            // if displayedProgress is still stepping down.
            if (progress == 0) {
                break;
            }

            if (spinning) {
                circlePaint.setColor(movingColor);
                canvas.drawArc(oval, spinAngle, 90, false, circlePaint);
            } else {
                // Passing true for useCenter closes the arc through the centre, giving a pie
                // slice.
                canvas.drawArc(oval, 270, max == 0 ? 0 : 360 * displayedProgress / max, true, circlePaint); // 根据进度画圆弧
            }

            break;
        }
        default:
            break;
        }
    }

    // 重新附加时重新加载分离时回收的图片
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only bitmaps recycled by onDetachedFromWindow are decoded again. The first frame stands
        // for the list because detach recycles them together.
        if (centerBitmap != null && centerBitmap.isRecycled()) {
            centerBitmap = BitmapFactory.decodeResource(getResources(), imageRes);
        }
        if (images != null && imageIds != null && !images.isEmpty() && images.get(0).isRecycled()) {
            images.clear();
            for (int i = 0; i < imageIds.length; i++) {
                images.add(BitmapFactory.decodeResource(getResources(), imageIds[i]));
            }
        }
    }

    // 退出后需要做一些清理工作
    protected void onDetachedFromWindow() {
    	// Bitmaps are recycled here and decoded again in onAttachedToWindow.
    	if (centerBitmap != null) {
    		centerBitmap.recycle();
    	}
    	if(images != null){
    		if(images.size() >= 0){
    			for (Bitmap bitmap : images) {
        			bitmap.recycle();
        		}
    		}
    	}
    	super.onDetachedFromWindow();
    }
    
    public synchronized int getMax() {
        return max;
    }

    /**
     * 设置进度的最大值
     * 
     * @param max
     */
    public synchronized void setMax(int max) {
        // 0 is accepted; onDraw then draws no arc.
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        // Does not touch progress. A later setProgress clamps to the new max.
        this.max = max;
    }

    /**
     * 获取进度.需要同步
     * 
     * @return
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
     * 
     * @param progress
     */
    public synchronized void setProgress(int progress) {
        
        // Negative values throw. Values above max are clamped, e.g. 150 with max 100 stores 100.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if(progress <= max) {
            this.progress = progress;
            DebugLog.debug("RoundProgressBar", "progress=" + progress);
            // A different target starts the handler loop, which redraws each step. An equal target
            // needs only one redraw.
            if (progress - displayedProgress != 0) {
                progressChanging = true;
                this.handler.sendEmptyMessage(1);
            } else {
                this.postInvalidate();
            }
        }
    }

    public int getCricleColor() {
        return roundColor;
    }

    public void setCricleColor(int cricleColor) {
        // Writes the same field as setRoundColor.
        this.roundColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return roundProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.roundProgressColor = cricleProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // The paint is updated too, because onDraw takes the text colour from textPaint, not from
        // this field.
        textPaint.setColor(textColor);
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        // onDraw draws with the size in textPaint but uses the field to reserve label space, so
        // both must change together.
        textPaint.setTextSize(textSize);
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        // Takes effect on the next draw; nothing here triggers one.
        this.roundWidth = roundWidth;
    }

    public int getRoundColor() {
        return roundColor;
    }

    public void setRoundColor(int round_color) {
        this.roundColor = round_color;
    }

    public int getRoundProgressColor() {
        return roundProgressColor;
    }

    public void setRoundProgressColor(int round_progress_color) {
        this.roundProgressColor = round_progress_color;
    }

    public void setTextIsDisplayable(boolean isTextDisplayable) {
        this.textDisplayable = isTextDisplayable;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
        // The previous bitmap is recycled before the new one is decoded, so nothing else may still
        // be drawing it.
        if (centerBitmap != null) {
            centerBitmap.recycle();
        }
        centerBitmap = BitmapFactory.decodeResource(getResources(), imageRes);
        invalidate();
    }

    public void setImageShow(boolean isImageShow) {
        this.imageShow = isImageShow;
    }

    public int[] getImages() {
        // Returns the resource ids, not the decoded bitmaps.
        return imageIds;
    }

    public void setImages(int[] drawImages) {
        this.imageIds = drawImages;
        // Bitmaps from an earlier call are recycled and replaced, so the list matches imageIds.
        if (images == null) {
            images = new ArrayList<Bitmap>();
        } else {
            for (Bitmap bitmap : images) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            images.clear();
        }
        // Decodes one bitmap per id in order, so images.get(i) matches imageIds[i] for the frame
        // loop in onDraw.
        for (int i = 0; i < drawImages.length; i++) {
            images.add(BitmapFactory.decodeResource(getResources(), drawImages[i]));
        }
    }

}
