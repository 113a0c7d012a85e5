/*
 * Draws a progress ring in a custom View: a full background circle, a colored arc for the current
 * progress, and optionally a centered bitmap and a "label N%" text placed inside or below the
 * ring. Appearance comes from the BaseRing styled attributes read in the constructor and can be
 * changed through the setters, which only store values; nothing is redrawn until the view is next
 * invalidated. onDraw recomputes the center on each pass, then drawRing sets radius, which
 * drawText reads, so the ring must be drawn before the text. Animation type 1 raises
 * ringDynamicProgress toward ringProgress through delayed posts that each call invalidate.
 */
package com.zenrivio.data.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.module.resources.R;

public class BaseCircle extends View {
	/**
	 * Fallback ring width in pixels when the attribute is absent; the default text size adds 3 to
	 * it, giving 13.
	 */
	private final int baseSize = 10;

	// Used to track what type of animation is currently active.
	private int animationType;

	// Paints
	private Paint ringPaint;
	private Paint textPaint;
	private Paint imagePaint;

	// Ring
	private float ringWidth;
	private long ringMaxValue;
	private int ringBgColor;
	private int ringDynamicPercentColor;
	private int ringStaticPercentColor;
	private float ringStartAngle;
	/**
	 * Target the animation climbs to, in the same units as ringMaxValue; the constructor starts it
	 * at 70.
	 */
	private long ringProgress;
	/**
	 * Value actually drawn: it sets the arc sweep and the percentage in the text, and
	 * startAnimation raises it toward ringProgress.
	 */
	private long ringDynamicProgress;
	private RectF ringBounds;

	/**
	 * Computed in drawRing and reused by drawText during the same onDraw pass.
	 */
	private int radius;
	private int centerX;
	private int centerY;

	private int ringText;

	private int ringTextColor;
	private float ringTextSize;
	/**
	 * 0 puts the text at the ring center and 1 below the ring; any other value leaves drawText's
	 * baseline at y 0.
	 */
	private int ringTextAlign = 0;

	private boolean ringShowText;

	private int ringImageRes;
	private Bitmap ringBitmap;
	private boolean ringImageDisplay;
	private int ringStyle;

	public BaseCircle(Context context) {
		this(context, null);
	}

	public BaseCircle(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseCircle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ringProgress = 70;
		ringDynamicProgress = 0;
		animationType = 1;

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseRing);
		ringWidth = typedArray.getDimension(R.styleable.BaseRing_ringWidth, baseSize);
		ringMaxValue = typedArray.getInt(R.styleable.BaseRing_ringMaxValue, 100);
		ringBgColor = typedArray.getColor(R.styleable.BaseRing_ringBackgroundColor, Color.WHITE);
		ringDynamicPercentColor = typedArray.getColor(R.styleable.BaseRing_ringDynamicPercentColor, Color.BLUE);
		ringStaticPercentColor = typedArray.getColor(R.styleable.BaseRing_ringStaticPercentColor, Color.BLUE);
		ringStartAngle = typedArray.getFloat(R.styleable.BaseRing_ringStartAngle, 0);

		ringTextColor = typedArray.getColor(R.styleable.BaseRing_ringTextColor, Color.BLACK);
		ringTextSize = typedArray.getDimension(R.styleable.BaseRing_ringTextSize, baseSize + 3);
		ringTextAlign = typedArray.getInt(R.styleable.BaseRing_ringTextAlign, 0);
		ringShowText = typedArray.getBoolean(R.styleable.BaseRing_ringTextDisplay, true);
		ringText = typedArray.getResourceId(R.styleable.BaseRing_ringText, R.string.app_name);
		ringImageRes = typedArray.getResourceId(R.styleable.BaseRing_ringImage, R.drawable.dm_entry_icon);
		ringImageDisplay = typedArray.getBoolean(R.styleable.BaseRing_ringImageDisplay, true);
		ringStyle = typedArray.getInt(R.styleable.BaseRing_ringStyle, 0);

		typedArray.recycle();

		ringPaint = new Paint();
		imagePaint = new Paint();
		textPaint = new Paint();

		// Decoded here and when the image resource changes, released in onDetachedFromWindow and
		// decoded again in onAttachedToWindow.
		ringBitmap = BitmapFactory.decodeResource(getResources(), ringImageRes);
	}

	public void setRingWidth(float ringWidth) {
		this.ringWidth = ringWidth;
	}

	public float getRingWidth() {
		return ringWidth;
	}

	public void setRingMaxValue(long ringMaxValue) {
		this.ringMaxValue = ringMaxValue;
	}

	public long getRingMaxValue() {
		return ringMaxValue;
	}

	public void setRingBgColor(int ringBgColor) {
		this.ringBgColor = ringBgColor;
	}

	public float getRingBgColor() {
		return ringBgColor;
	}

	public void setRingDynamicPercentColor(int ringPercentColor) {
		this.ringDynamicPercentColor = ringPercentColor;
	}

	public float getRingDynamicPercentColor() {
		return ringDynamicPercentColor;
	}

	public void setRingStaticPercentColor(int ringPercentColor) {
		this.ringStaticPercentColor = ringPercentColor;
	}

	public float getRingStaticPercentColor() {
		return ringStaticPercentColor;
	}

	public void setRingStartAngle(float ringStartAngle) {
		this.ringStartAngle = ringStartAngle;
	}

	public float getRingStartAngle() {
		return ringStartAngle;
	}

	public void setRingText(int ringText) {
		this.ringText = ringText;
	}

	public int getRingText() {
		return ringText;
	}

	public void setRingTextColor(int ringTextColor) {
		this.ringTextColor = ringTextColor;
	}

	public int getRingTextColor() {
		return ringTextColor;
	}

	public void setRingTextSize(int ringTextSize) {
		this.ringTextSize = ringTextSize;
	}

	public float getRingTextSize() {
		return ringTextSize;
	}

	public void setRingShowText(boolean ringShowText) {
		this.ringShowText = ringShowText;
	}

	public boolean getRingShowText() {
		return ringShowText;
	}

	public void setRingImageRes(int ringImageRes) {
		this.ringImageRes = ringImageRes;
		// Decodes the new resource right away so the next draw uses it.
		ringBitmap = BitmapFactory.decodeResource(getResources(), ringImageRes);
	}

	public int getRingImageRes() {
		return ringImageRes;
	}

	public void setRingImageDisplay(boolean ringImageDisplay) {
		this.ringImageDisplay = ringImageDisplay;
	}

	public boolean getRingImageDisplay() {
		return ringImageDisplay;
	}

	public void setRingStyle(int style) {
		ringStyle = style;
	}

	public int getRingStyle() {
		return ringStyle;
	}

	public void setRingProgress(long progress) {
		this.ringProgress = progress;
	}

	public float getRingProgress() {
		return ringProgress;
	}

	/**
	 * Stores the type and starts any non-zero type; startAnimation acts only on type 1, and with
	 * animated false it posts nothing, so the ring stays at its current dynamic progress.
	 */
	public void setAnimationType(int animType, boolean animated) {
		this.animationType = animType;
		// 0 means no animation
		if (animationType != 0) {
			startAnimation(animType, animated);
		}
	}

	public int getAnimationType() {
		return animationType;
	}

	public void setRingDynamicProgress(int progress) {
		this.ringDynamicProgress = progress;
	}

	public long getRingDynamicProgress() {
		return ringDynamicProgress;
	}

	public void setRingTextAlign(int align) {
		this.ringTextAlign = align;
	}

	public int getRingTextAlign() {
		return ringTextAlign;
	}

	/**
	 * Sets textPaint to ringTextSize before measuring, which changes shared paint state; the
	 * result is the distance from the font's top to its descent, rounded up to whole pixels.
	 */
	private float getFontHeight() {
		textPaint.setTextSize(ringTextSize);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		return (float) Math.ceil(fm.descent - fm.top);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();
		centerX = width / 2;
		centerY = height / 2;

		// Text below the ring: shift the ring up to leave room for it
		if (ringShowText && ringTextAlign == 1) {
			float fontHeight = getFontHeight();
			// Centers the ring in the height left after reserving one font height at the bottom: a
			// height of 200 with a font height of 20 gives centerY 90.
			centerY = (int) ((getHeight() - fontHeight) / 2);
		}

		drawRing(canvas);

		if (ringImageDisplay) {
			drawImage(canvas);
		}

		if (ringShowText) {
			drawText(canvas);
		}
	}

	protected void drawRing(Canvas canvas) {
		ringPaint.setStrokeWidth(ringWidth);
		ringPaint.setColor(ringBgColor);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setAntiAlias(true);

		// A stroke is centered on its path, so subtracting half the width keeps the whole ring
		// inside the view: a 200 by 300 view with ringWidth 10 gives min(100, 150) - 5 = 95.
		radius = (int) (Math.min(centerX, centerY) - ringWidth / 2);
		// RectF area
		ringBounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		canvas.drawCircle(centerX, centerY, radius, ringPaint);

		// Uses the dynamic color while the drawn progress is still below the target, and the
		// static color once it reaches or passes ringProgress.
		if (ringDynamicProgress < ringProgress) {
			ringPaint.setColor(ringDynamicPercentColor);
		} else {
			ringPaint.setColor(ringStaticPercentColor);
		}

		// The sweep is the drawn share of a full turn, measured clockwise from ringStartAngle,
		// where 0 is three o'clock: ringDynamicProgress 35 with ringMaxValue 100 sweeps 126
		// degrees. useCenter false draws only the arc, not a wedge.
		canvas.drawArc(ringBounds, ringStartAngle, 360.0F * ringDynamicProgress / ringMaxValue, false, ringPaint);
	}

	protected void drawImage(Canvas canvas) {
		imagePaint.setAntiAlias(true);

		// Subtracting half the bitmap's size puts the image center on the ring center; the bitmap
		// is drawn unscaled.
		canvas.drawBitmap(ringBitmap, centerX - ringBitmap.getWidth() / 2, centerY - ringBitmap.getHeight() / 2,
				imagePaint);
	}

	protected void drawText(Canvas canvas) {
		textPaint.setStrokeWidth(0);
		textPaint.setColor(ringTextColor);
		textPaint.setTextSize(ringTextSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		// The percentage is truncated toward zero: 35 of 70 gives "label 50%", and 2 of 3 gives
		// 66%.
		String text = getResources().getString(ringText) + " "
				+ (int) (100.0F * ringDynamicProgress / ringMaxValue) + "%";

		float textWidth = textPaint.measureText(text);
		float startX = centerX - textWidth / 2;
		float startY = 0;

		// 0: text inside the ring, 1: text below the ring
		if (ringTextAlign == 0) {
			// Baseline half a font height below the center, so the text sits roughly centered
			// inside the ring.
			startY = centerY + (getFontHeight() / 2);
		} else if (ringTextAlign == 1) {
			// Moves the baseline past the ring's outer edge, radius plus half the stroke, into the
			// space onDraw reserved.
			startY = centerY + (getFontHeight() / 2) + radius + ringWidth / 2;
		}

		canvas.drawText(text, startX, startY, textPaint);
	}

	protected void startAnimation(int animType, final boolean animate) {
		switch (animType) {
		case 1:
			// Increment the dynamic progress in ten steps, 100 ms apart
			for (int i = 0; i < 10 && animate; i++) {
				if (DebugLog.isLoggable("BaseCircle", Log.DEBUG)) {
					DebugLog.debug("BaseCircle", "i = " + i + ", animate = " + animate);
				}

				postDelayed(new Runnable() {

					@Override
					public void run() {
						// Each step adds a tenth of the target, rounded up, then clamps to
						// ringProgress: for 75 the values run 8, 16, 24, 32, 40, 48, 56, 64, 72,
						// then 75. ringDynamicProgress is not reset first, so starting again from
						// a full ring stays clamped at the target.
						ringDynamicProgress = (long) Math.ceil(ringDynamicProgress + ringProgress * 1.0F / 10.0F);
						if (ringDynamicProgress > ringProgress) {
							ringDynamicProgress = ringProgress;
						}
						if (DebugLog.isLoggable("BaseCircle", Log.DEBUG)) {
							DebugLog.debug("BaseCircle", "mIncrementalProgress = " + ringDynamicProgress
									+ ", mProgress = " + ringProgress);
						}
						// Requests a redraw so each step appears; the posted runnables run on the
						// UI thread, where onDraw reads the new value.
						invalidate();
					}
				}, i * 10 * 10);
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Null only after onDetachedFromWindow recycled it, so a reattached view gets a freshly
		// decoded image.
		if (ringBitmap == null) {
			ringBitmap = BitmapFactory.decodeResource(getResources(), ringImageRes);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (ringBitmap != null) {
			ringBitmap.recycle();
			ringBitmap = null;
		}
		super.onDetachedFromWindow();
	}
}
