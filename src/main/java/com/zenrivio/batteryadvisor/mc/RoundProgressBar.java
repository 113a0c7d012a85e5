/*
 * Draws a circular progress ring with an optional percentage label, a center image or frame
 * animation, and a small ball marking where the progress arc ends. setProgress stores only the
 * target value. A Handler loop for message 1 then moves displayProgress one unit every 10 ms
 * toward it, redrawing at each step, and onDraw paints that displayed value. A second loop for
 * message 2, started by startScan and cancelled by stopScan, turns a 90 degree arc 15 degrees per
 * tick and steps the image frames. Bitmaps are decoded from resources, recycled on detach and
 * decoded again on attach.
 */
package com.zenrivio.batteryadvisor.mc;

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

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 带进度的圆形进度条，线程安全的View，可直接在线程中更新进度
 */
public class RoundProgressBar extends View {
	/**
	 * Shared by the ring, the arc, the ball and the image draws; each pass resets the color, style
	 * and stroke it needs before drawing.
	 */
	private Paint paint;

	private int circleColor; // 圆环的颜色
	private int progressColor; // 圆环进度的颜色
	private int textColor; // 进度百分比的字符串的颜色
	private float textSize; // 进度百分比的字符串的字体
	private float roundWidth; // 圆环的宽度
	private float progressWidth; // 进度的宽度
	
	/**
	 * Divisor for every percent and sweep computation; setMax rejects negatives, and a zero max
	 * draws no arc.
	 */
	private int max; // 最大进度
	private boolean textDisplayable; // 是否显示进度百分比
	/**
	 * 0 draws a stroked arc plus the bottom label; 1 draws a filled pie slice with no label, and
	 * only once progress is nonzero.
	 */
	private int progressStyle; // 进度的风格，实心或者空心
	private int imageRes;
	private boolean imageShow;
	private String textFormat;
	private int changingColor; // 圆环变化颜色
	private boolean showIndicator; // 是否显示进度小球
	private int percentTextColor;
	private float percentTextSize; // 小球旁百分比文字的字体
	private float indicatorRadius; // 小球半径
	/**
	 * When nonzero, it overrides the radius derived from the view height.
	 */
	private float fixedRadius;
	/**
	 * 0 strokes the background ring; 1 fills it as a disc.
	 */
	private int centerStyle;
	private Bitmap image;
	private Context context;
	/**
	 * Decoded frames, kept index-aligned with images and rebuilt by setImages.
	 */
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Advanced by each onDraw while frames animate and wrapped to 0 past the last frame.
	 */
	private int imageIndex = 0;
	private int[] images;
	private Paint textPaint;
	private Paint centerTextPaint;

	public RoundProgressBar(Context context) {
		this(context, null);
		this.context = context;
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	/**
	 * The two shorter constructors delegate here, so the attribute reads and paint setup run once
	 * whatever the entry point.
	 */
	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();

		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);

		// 获取自定义属性和默认值
		circleColor = mTypedArray.getColor(R.styleable.CircleProgressBar_circleColor,
				this.context.getResources().getColor(R.color.gray_progress_background));
		scanColor = mTypedArray.getColor(R.styleable.CircleProgressBar_scanCircleColor,
				this.context.getResources().getColor(R.color.gray_progress_background));
		progressColor = mTypedArray.getColor(R.styleable.CircleProgressBar_circleProgressColor, 0xFF00FF00);
		textColor = mTypedArray.getColor(R.styleable.CircleProgressBar_textPercentColor, 0xFF00FF00);
		textSize = mTypedArray.getDimension(R.styleable.CircleProgressBar_textPercentSize, 15);
		roundWidth = mTypedArray.getDimension(R.styleable.CircleProgressBar_circleWidth, 5);
		progressWidth = mTypedArray.getDimension(R.styleable.CircleProgressBar_arcWidth, 5);
		max = mTypedArray.getInteger(R.styleable.CircleProgressBar_max, 100);
		textDisplayable = mTypedArray.getBoolean(R.styleable.CircleProgressBar_isTextDisplay, false);
		progressStyle = mTypedArray.getInt(R.styleable.CircleProgressBar_style, 0);
		imageRes = mTypedArray.getResourceId(R.styleable.CircleProgressBar_image, 0);
		imageShow = mTypedArray.getBoolean(R.styleable.CircleProgressBar_isImageDisplay, false);
		textFormat = mTypedArray.getString(R.styleable.CircleProgressBar_textPercent);
		changingColor = mTypedArray.getColor(R.styleable.CircleProgressBar_circleProgressColorMoving, 0xFF00FF00);
		showIndicator = mTypedArray.getBoolean(R.styleable.CircleProgressBar_isTextOnCircleShow, false);
		percentTextSize = mTypedArray.getDimension(R.styleable.CircleProgressBar_textSizeOnCircle, 20);
		percentTextColor = mTypedArray.getColor(R.styleable.CircleProgressBar_textColorOnCircle, 0xFFFFFFFF);
		indicatorRadius = mTypedArray.getDimension(R.styleable.CircleProgressBar_radiusSmallCircle, 20);
		centerStyle = mTypedArray.getInt(R.styleable.CircleProgressBar_styleBackgroundCircle, 0);
		fixedRadius = mTypedArray.getDimension(R.styleable.CircleProgressBar_radiusLargeCircle, 0);
		// A zero resource id leaves image null, which is safe here because onDraw only uses it
		// when imageShow is set.
		image = BitmapFactory.decodeResource(getResources(), imageRes);
		mTypedArray.recycle();

		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);// 设置画笔为抗锯齿

		centerTextPaint = new Paint();
		centerTextPaint.setColor(percentTextColor);
		centerTextPaint.setTextSize(percentTextSize);
		centerTextPaint.setTextAlign(Paint.Align.LEFT);
		centerTextPaint.setAntiAlias(true);// 设置画笔为抗锯齿

	}

	/**
	 * Only the first call starts the message-2 loop; frame animation is turned on only when
	 * setImages supplied at least one resource.
	 */
	public synchronized void startScan() {
		if (!scanning) {
			scanning = true;
			if (null != images && images.length > 0) {
				imageAnimating = true;
			}
			handler.sendEmptyMessage(2);
		}
	}

	public synchronized void stopScan() {
		if (scanning == true) {
			scanning = false;
			if (imageAnimating) {
				imageAnimating = false;
			}
			// Drops any queued tick; a tick already running also stops rescheduling because it
			// checks scanning first.
			handler.removeMessages(2);
		}
	}

	public int getCricleColor() {
		return circleColor;
	}

	public int getCricleProgressColor() {
		return progressColor;
	}

	public int getImageRes() {
		return imageRes;
	}

	public int[] getImages() {
		return images;
	}

	/**
	 * 获取最大进度.需要同步
	 */
	public synchronized int getMax() {
		return max;
	}

	/**
	 * 获取当前进度.需要同步
	 */
	public synchronized int getProgress() {
		return progress;
	}

	public int getRoundColor() {
		return circleColor;
	}

	public int getRoundProgressColor() {
		return progressColor;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public int getTextColor() {
		return textColor;
	}

	public String getTextPercent() {
		return textFormat;
	}

	public float getTextSize() {
		return textSize;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reverses the recycling done in onDetachedFromWindow, so a view that is reattached can
		// still draw its image.
		if (null != image && image.isRecycled()) {
			image = BitmapFactory.decodeResource(getResources(), imageRes);
		}
		// Checking only the first frame is enough, since detach recycles the whole list together.
		if (null != images && bitmaps.size() > 0 && bitmaps.get(0).isRecycled()) {
			setImages(images);
		}
	}

	/**
	 * Bitmaps are recycled here and decoded again in onAttachedToWindow.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (null != image) {
			image.recycle();
		}
		if (null != bitmaps && bitmaps.size() > 0) {
			for (int i = 0; i < bitmaps.size(); i++) {
				bitmaps.get(i).recycle();
			}
		}
		// Stops the scan loop so no further redraws are queued for a detached view.
		stopScan();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Example with a 200 px height, text shown at size 15 and roundWidth 5: center_V =
		// (int)(185 / 2) = 92, so radius = (int)(92 - 2.5) = 89.
		int center_H = this.getWidth() / 2; // 获取圆心的x坐标
		float textArea = this.textSize;
		if (!textDisplayable) {
			// 不显示文字的话高度处于中间
			textArea = 0;
		}
		// When text is hidden, the circle is centered in the full height; the field keeps its
		// value for when the text is shown again.
		int center_V = (int) ((this.getHeight() - textArea) / 2); // 获取圆心的y坐标，将圆心置于空出文字后的画布中心
		float radius = 0;
		if (0 != this.fixedRadius) {
			radius = (this.fixedRadius - this.roundWidth / 2); // 圆环的半径
		} else {
			radius = (int) (center_V - this.roundWidth / 2);
		}

		// A white filled disc goes down first, so the colored ring or disc drawn next sits on a
		// white center.
		paint.setColor(0xFFFFFFFF);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(this.roundWidth);
		paint.setAntiAlias(true); // 消除锯齿
		canvas.drawCircle(center_H, center_V, radius, paint); // 画出圆环

		// The ring color swaps to scanColor for as long as a scan runs.
		if (this.scanning == true) {
			DebugLog.debug("backgroundColor", "scanCircleColor");
			paint.setColor(this.scanColor);
		} else {
			DebugLog.debug("backgroundColor", "roundColor");
			paint.setColor(this.circleColor);
		}
		switch (this.centerStyle) {
		case 0:
			paint.setStyle(Paint.Style.STROKE);
			break;

		case 1:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			break;
		}
		paint.setStrokeWidth(this.roundWidth);
		paint.setAntiAlias(true); // 消除锯齿
		canvas.drawCircle(center_H, center_V, radius, paint); // 画出圆环
		if (this.textDisplayable) {
			// 画出进度百分比
			int percent = (int) (((float) this.displayProgress / (float) this.max) * 100);
			String text = String.format(this.textFormat, percent);
			float textWidth = textPaint.measureText(text); // 测量字体宽度，根据字体的宽度使文字水平居中
			if (percent != 0 && this.progressStyle == 0) {
				DebugLog.debug("RoundProgressBar", "draw text: centerX = " + center_H + ";centerY=" + center_V + ";textWidth="
						+ textWidth + ";radius = " + radius + ";textSize = " + this.textSize + ";mDensity="
						+ this.density);
				// The baseline sits at the view's bottom edge, inside the textSize strip kept free
				// under the circle, and the offset is scaled by density.
				canvas.drawText(text, (float)center_H - (textWidth + 8) * this.density / 2, this.getHeight(), textPaint);
			}
		}
		if (this.imageShow) {
			if (imageAnimating) {
				DebugLog.debug("animationImage", "imageid=" + imageIndex);
				// Wraps the frame index before it is used, so a shorter images array set later
				// cannot index past its end.
				if (imageIndex >= this.images.length) {
					// 显示第一张图片
					imageIndex = 0;
				}
				DebugLog.debug("animationImage", "imageid 2=" + imageIndex);
				Bitmap frame = bitmaps.get(imageIndex);
				canvas.drawBitmap(frame, center_H - frame.getWidth() / 2, center_V - frame.getHeight() / 2, paint);
				// Each redraw shows the next frame; the message-2 loop sends its next tick with no
				// delay while frames animate.
				imageIndex++;
			} else {
				canvas.drawBitmap(image, center_H - image.getWidth() / 2, center_V - image.getHeight() / 2, paint);
			}
		}

		paint.setStrokeWidth(this.progressWidth);
		if (this.progressChanging && this.scanning) {
			paint.setColor(this.changingColor);
		} else {
			paint.setColor(this.progressColor);
		}

		// 根据进度画圆弧
		int circleWidth = (int) (radius - (this.progressWidth - this.roundWidth) / 2);
		RectF oval = new RectF(center_H - circleWidth, center_V - circleWidth, center_H + circleWidth, center_V
				+ circleWidth);
		switch (this.progressStyle) {
		case 0:
			paint.setStyle(Paint.Style.STROKE);
			if (this.scanning) {
				paint.setColor(this.changingColor);
				// The 90 degree scan arc starts at scanAngle and rotates as the handler advances
				// that angle.
				canvas.drawArc(oval, this.scanAngle, 90f, false, paint); // 扫描时画旋转的圆弧
			} else {
				if (this.progressChanging)
					paint.setColor(this.changingColor);
				// Starts at 270, the top of the circle, and sweeps clockwise with integer
				// division; progress 25 over max 100 gives 9000 / 100 = 90 degrees.
				canvas.drawArc(oval, 270, this.max == 0 ? 0 : 360 * this.displayProgress / this.max, false, paint); // 根据进度画圆弧
			}
			break;
		case 1:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (this.progress != 0) {
				if (this.scanning) {
					paint.setColor(this.changingColor);
					canvas.drawArc(oval, this.scanAngle, 90f, false, paint); // 扫描时画旋转的圆弧
				} else {
					if (this.progressChanging) {
						paint.setColor(this.changingColor);
					}
					canvas.drawArc(oval, 270, this.max == 0 ? 0 : 360 * this.displayProgress / this.max, true, paint); // 根据进度画圆弧
				}
			}
			break;
		}

		if (this.showIndicator) {
			// The ball and its label appear only when the count animation has caught up and no
			// scan is running.
			if (!this.scanning && this.progress == this.displayProgress) {
				// 画小球
				paint.setColor(this.progressColor);
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(this.indicatorRadius);
				paint.setAntiAlias(true);

				// The angle is measured clockwise from the top. At ratio 0.25, sin is 1 and cos is
				// 0, so the ball sits at center_H + circleWidth, center_V, the three o'clock end
				// of a 90 degree arc.
				double ratio = (double) this.progress / max;
				float stopX = (float) center_H + (float) (circleWidth * Math.sin(2 * ratio * Math.PI));
				float stopY = (float) center_V - (float) (circleWidth * Math.cos(2 * ratio * Math.PI));
				canvas.drawCircle(
						(float) center_H + (float) (circleWidth * Math.sin(2 * ratio * Math.PI)),
						(float) center_V - (float) (Math.cos(ratio * 2 * Math.PI) * circleWidth),
						this.indicatorRadius, paint);

				String text = this.progress + "%";
				float textWidth = this.centerTextPaint.measureText(text); // 测量字体宽度
				canvas.drawText(text, stopX - (textWidth - 8) * this.density / 2, stopY + 10, this.centerTextPaint);
			}
		}
	}

	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.progressColor = cricleProgressColor;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	/**
	 * Decodes at once and uses postInvalidate, so it may be called from a worker thread.
	 */
	public synchronized void setImageRes(int imageRes) {
		this.imageRes = imageRes;
		image = BitmapFactory.decodeResource(getResources(), imageRes);
		postInvalidate();
	}

	public void setImageShow(boolean imageShow) {
		this.imageShow = imageShow;
	}

	/**
	 * Clears and rebuilds the frame list so it matches the new array one to one.
	 */
	public void setImages(int[] images) {
		this.images = images;
		bitmaps.clear();
		for (int i = 0; i < images.length; i++) {
			bitmaps.add(BitmapFactory.decodeResource(context.getResources(), images[i]));
		}
	}

	/**
	 * 设置进度的最大值
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
	 */
	public synchronized void setProgress(int progress) {
		// Clamps into 0..max, so the check on the next lines always passes.
		if (progress < 0) {
			progress = 0;
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress; // set value, use now in message handler

			DebugLog.debug("RoundProgressBar", "progress=" + progress);
			// Removing queued message 1 before sending keeps only one stepping chain alive; two
			// chains would step the value twice as fast.
			if ((progress - this.displayProgress) != 0) {
				this.progressChanging = true;
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
			} else {
				postInvalidate();
			}

		}
	}

	public void setRoundColor(int roundColor) {
		this.circleColor = roundColor;
	}

	public void setRoundProgressColor(int roundProgressColor) {
		this.progressColor = roundProgressColor;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		textPaint.setColor(textColor);
	}

	public void setTextIsDisplayable(boolean textIsDisplayable) {
		this.textDisplayable = textIsDisplayable;
	}

	public void setTextPercent(String textFormat) {
		this.textFormat = textFormat;
		this.invalidate();
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		textPaint.setTextSize(textSize);
	}

	/**
	 * True while displayProgress is still moving toward progress; it switches the arc color to
	 * changingColor.
	 */
	boolean progressChanging = false;
	boolean imageAnimating = false;
	boolean scanning = false;
	/**
	 * Target value set by setProgress; displayProgress is what gets drawn.
	 */
	int progress;
	int scanAngle = 0;
	private float density = 1f;
	private int scanColor;
	int displayProgress = 0;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the view.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every message triggers a redraw, including the final tick of a loop.
			postInvalidate();
			if (msg.what == 1) {
				DebugLog.debug("RoundProgressBar",
						"msg,displayProgress=" + displayProgress + ";progress" + progress + ";density=" + density);
				// Steps one unit per 10 ms, so moving from 0 to 100 takes about a second and ends
				// by clearing progressChanging.
				if ((displayProgress != progress)) {
					if (displayProgress < progress) {
						displayProgress++;
					} else {
						displayProgress--;
					}
					handler.sendMessageDelayed(handler.obtainMessage(1), 10);
				} else {
					progressChanging = false;
				}
			} else if (msg.what == 2) {
				if (scanning) {
					// The compound assignment adds 15 per tick to the int angle. Only values above
					// 360 wrap, so 360 stays 360 and 375 becomes 15.
					scanAngle += 90f / 6;
					if (scanAngle > 360) {
						scanAngle %= 360;
					}
					// With frames animating, the next tick is sent with no delay; otherwise ticks
					// come every 30 ms.
					if (imageAnimating) {
						DebugLog.debug("animationImage", "time=" + System.currentTimeMillis());
						handler.sendMessage(handler.obtainMessage(2));
					} else {
						handler.sendMessageDelayed(handler.obtainMessage(2), 30);
					}
				}
			}
		}
	};

}
