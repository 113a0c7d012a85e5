/*
 * Draws a circular progress ring: a background disc, a base ring, an optional centre image or
 * frame sequence, a progress arc, and optionally percentage text and a small marker with text at
 * the arc's end. Colours, sizes and flags come from styled attributes read in the constructor.
 * setProgress starts a handler loop (message 1) that steps displayProgress toward progress, while
 * start and stop drive a second loop (message 2) that rotates a fixed arc. onDraw reads the fields
 * these loops update: displayProgress, animating, spinning, imageAnimating and spinAngle. Decoded
 * bitmaps are recycled on detach and decoded again on attach.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.zenrivio.batteryoptimizer.R;

import java.util.ArrayList;
import java.util.List;

public class RoundProgressBar extends View {
	private Paint paint;
	private Context context;
	private int circleColor;		//默认进度条颜色
	private int scanCircleColor;	//扫描时背景的颜色
	private int circleProgressColor;//进度条经过后颜色
	private int textColor;
	private float textSize;
	private float circleWidth; //圆形粗线
	private float arcWidth;   //扫描圆弧粗线
	
	private int max;
	private int progress;		//当前进度
	/**
	 * The value actually drawn. It trails progress and is moved toward it by the message-1 loop,
	 * so the arc animates instead of jumping.
	 */
	private int displayProgress = 0;
	private boolean textDisplayable;
	private int style;			//样式，0普通，1填充
	
	private int imageRes;		//中间图片资源
	private int []images;		//组图
	private List<Bitmap> imageBitmaps = new ArrayList<Bitmap>();
	/**
	 * Index into imageBitmaps of the next frame to draw. onDraw advances it on each draw and wraps
	 * it to 0 once it reaches images.length.
	 */
	private int imageIndex = 0;
	private boolean imageShow;
	private String textPercent;	//展示的百分比符号等等
	
	private boolean animating = false;
	private boolean imageAnimating = false;
	private boolean spinning = false;
	/**
	 * Start angle of the spinning arc, in degrees. Steps of 20 with the modulo give 0, 20, …, 340,
	 * then 0 again.
	 */
	private int spinAngle = 0;
	
	private int movingProgressColor;
	private boolean textOnCircleShow;
	private float textSizeOnCircle;
	private int textColorOnCircle;
	private float radiusSmallCircle;
	private int  styleBackgroundCircle;
	private float  radiusLargeCircle;
	private int backgroundColor;
	private Bitmap image;
	private Paint textPaint;
	private Paint textOnCirclePaint;
	private float imageSize = 0;
	private float density=1;
	
	private Matrix imageMatrix = new Matrix();
	/**
	 * Each branch reschedules itself with a 60 ms delay, so a running loop redraws about every 60
	 * ms. Message 1 animates progress and message 2 animates the spin.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					postInvalidate();
					if (animating) {
						// Rising moves by 2 and falling by 1, so a rise can overshoot and settle
						// back. With progress 5 and displayProgress 4, the value goes 4 → 6 → 5,
						// and then the equal branch ends the animation.
						if (progress > displayProgress) {
							displayProgress+=2;
						} else if (progress < displayProgress) {
							displayProgress--;
						}else{
							// Once the values meet, the flags are cleared but one more message is
							// still queued. That message takes the else branch, redraws, and
							// removes any pending message 1.
							if(imageAnimating){
								imageAnimating = false;
							}
							animating = false;
						}
						
						handler.sendEmptyMessageDelayed(1, 60);
					} else {
						postInvalidate();
						handler.removeMessages(1);
					}
					break;
				case 2:
					postInvalidate();
					// Only a spinning view advances the angle. Once stop() has cleared the flag, a
					// message already being handled redraws one last time without requeueing.
					if (spinning) {
						spinAngle += 20;
						spinAngle = spinAngle % 360;
						handler.sendEmptyMessageDelayed(2, 60);
					}else{
						postInvalidate();
					}
					break;
				default:
					break;
			}
		};
	};
	
	/**
	 * Scales the horizontal text offsets in onDraw. There is no invalidate, so the change shows on
	 * the next redraw.
	 */
	public void setDensity(float density) {
		this.density = density;
	}
	
	public String getTextPercent() {
		return textPercent;
	}

	/**
	 * The string is used as the pattern for String.format, with the integer percent as its only
	 * argument, so it needs an integer conversion such as %d.
	 */
	public void setTextPercent(String textPercent) {
		this.textPercent = textPercent;
		invalidate();
	}

	/**
	 * Reads every attribute from the CircleProgressBar styleable, decodes the centre image,
	 * recycles the TypedArray and then builds the two text paints. The numeric defaults (15, 5,
	 * 20) are returned as raw pixels because getDimension passes defaults through unchanged.
	 */
	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		paint = new Paint();
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
		
		circleColor = typedArray.getColor(R.styleable.CircleProgressBar_circleColor, Color.GRAY);
		scanCircleColor = typedArray.getColor(R.styleable.CircleProgressBar_scanCircleColor, Color.GREEN);
		circleProgressColor = typedArray.getColor(R.styleable.CircleProgressBar_circleProgressColor, Color.GREEN);
		textColor = typedArray.getColor(R.styleable.CircleProgressBar_textPercentColor, Color.GREEN);
		textSize = typedArray.getDimension(R.styleable.CircleProgressBar_textPercentSize, 15);
		circleWidth = typedArray.getDimension(R.styleable.CircleProgressBar_circleWidth, 5);
		arcWidth = typedArray.getDimension(R.styleable.CircleProgressBar_arcWidth, 5);
		max = typedArray.getInteger(R.styleable.CircleProgressBar_max, 100);
		textDisplayable = typedArray.getBoolean(R.styleable.CircleProgressBar_isTextDisplay, false);
		style = typedArray.getInt(R.styleable.CircleProgressBar_style, 0);
		imageRes = typedArray.getResourceId(R.styleable.CircleProgressBar_image, 0);
		imageShow = typedArray.getBoolean(R.styleable.CircleProgressBar_isImageDisplay, false);
		textPercent = typedArray.getString(R.styleable.CircleProgressBar_textPercent);
		movingProgressColor = typedArray.getColor(R.styleable.CircleProgressBar_circleProgressColorMoving, Color.GREEN);
		
		textOnCircleShow = typedArray.getBoolean(R.styleable.CircleProgressBar_isTextOnCircleShow, false);
		textSizeOnCircle = typedArray.getDimension(R.styleable.CircleProgressBar_textSizeOnCircle, 20);
		textColorOnCircle = typedArray.getColor(R.styleable.CircleProgressBar_textColorOnCircle, Color.WHITE);
		radiusSmallCircle = typedArray.getDimension(R.styleable.CircleProgressBar_radiusSmallCircle, 20);
		styleBackgroundCircle = typedArray.getInt(R.styleable.CircleProgressBar_styleBackgroundCircle, 0);
		radiusLargeCircle = typedArray.getDimension(R.styleable.CircleProgressBar_radiusLargeCircle, 0);
		backgroundColor = typedArray.getColor(R.styleable.CircleProgressBar_backgroundColor, Color.WHITE);
		
		imageSize = typedArray.getDimension(R.styleable.CircleProgressBar_imageSize, 0);
		
		image = BitmapFactory.decodeResource(getResources(), imageRes);
		typedArray.recycle();
		
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);
		
		textOnCirclePaint = new Paint();
		textOnCirclePaint.setColor(textColorOnCircle);
		textOnCirclePaint.setTextSize(textSizeOnCircle);
		textOnCirclePaint.setTextAlign(Paint.Align.LEFT);
		textOnCirclePaint.setAntiAlias(true);
	}
	
	/**
	 * Passes defStyle 0, so only the XML attributes and the defaults above apply.
	 */
	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public RoundProgressBar(Context context) {
		this(context, null);
		this.context = context;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// textY is the vertical centre of the ring, raised by half the text size so the percentage
		// text fits below it. While the text is hidden no room is kept; the field keeps its value.
		int centre = getWidth() / 2;
		float textArea = textSize;
		if (!textDisplayable) {
			textArea = 0;
		}
		int textY = (int) ((getHeight() - textArea) / 2);
		float round_x = 0;
		int arc_x;
		// When radiusLargeCircle is set, half the stroke is subtracted so the stroke's outer edge
		// lands on that radius. Otherwise the radius comes from textY: with height 200 and shown
		// text of size 20, textY is 90, and with circleWidth 10 round_x is 85, so the outer edge
		// sits at 90.
		if(radiusLargeCircle != 0){
			round_x =  radiusLargeCircle-circleWidth/2;
		}else{
			round_x = (int) (textY - circleWidth / 2);
		}
		
		
		// The background disc is painted first so the ring, image and arc all draw over it.
		paint.setColor(backgroundColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(circleWidth);
		paint.setAntiAlias(true);
		canvas.drawCircle(centre, textY, round_x, paint);
		
		/*圆形*/
		if(spinning){
			paint.setColor(scanCircleColor);
		}else{
			paint.setColor(circleColor); // 绘制底部的圆环
		}
		
		// Style 0 draws an outline ring and style 1 draws a filled disc. Any other value keeps the
		// FILL_AND_STROKE style left over from the background disc.
		switch (styleBackgroundCircle) {
		case 0:
			paint.setStyle(Paint.Style.STROKE);
			break;
		case 1:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			break;
		}
		
		paint.setStrokeWidth(circleWidth);
		paint.setAntiAlias(true); 
		canvas.drawCircle(centre, textY, round_x, paint);
		
		/*进度数字*/
		int percent = (int) (((float) displayProgress / (float) max) * 100);
		if(textDisplayable){
			String percentNum = String.format(textPercent, percent);
			float textWidth = textPaint.measureText(percentNum);
			// Text is drawn only in style 0 with a non-zero percent. Its baseline is the bottom
			// edge of the view.
			if(style == 0 && percent !=0){
				canvas.drawText(percentNum, centre - (textWidth + 8) * density / 2, getHeight(), textPaint);
			}
		}
		
		/*扫描图片*/
		if (imageShow) {
			// In frame mode each draw shows one bitmap and then advances the index, so the frame
			// rate follows whatever invalidates the view, including both handler loops.
			if(imageAnimating){
				if(imageIndex>=images.length){
					imageIndex = 0;
				}
				Bitmap frame = imageBitmaps.get(imageIndex);
				if (imageSize > 0) {
					// Moves the origin to the top-left of an imageSize square centred on the ring
					// and scales the bitmap to fill that square on each axis, so the aspect ratio
					// can change. For example, imageSize 60 and a 120×80 frame give scales of 0.5
					// and 0.75. The second translate restores the origin for the arc drawing that
					// follows.
					canvas.translate(centre - imageSize/2, textY - imageSize/2);
					float scaleWidth = imageSize/((float) frame.getWidth()); 
					float scaleHeight = imageSize/((float) frame.getHeight()); 
					imageMatrix.setScale(scaleWidth, scaleHeight);
					canvas.drawBitmap(frame, imageMatrix, paint);
					canvas.translate(-(centre - imageSize/2), -(textY - imageSize/2));
				}else{
					canvas.drawBitmap(frame, centre - frame.getWidth() / 2, textY - frame.getHeight() / 2, paint);
				}
				imageIndex++;
			}else{
				if(imageSize > 0){
					canvas.translate(centre - imageSize/2, textY - imageSize/2);
					float scaleWidth = imageSize/((float) image.getWidth()); 
					float scaleHeight = imageSize/((float) image.getHeight()); 
					imageMatrix.setScale(scaleWidth, scaleHeight);
					canvas.drawBitmap(image, imageMatrix, paint);
					canvas.translate(-(centre - imageSize/2), -(textY - imageSize/2));
				}else{
					canvas.drawBitmap(image, centre - image.getWidth() / 2, textY - image.getHeight() / 2, paint);
				}
			}
		}
		
		/*进度圆弧*/
		paint.setStrokeWidth(arcWidth);
		if(animating && spinning){
			paint.setColor(movingProgressColor);
		}else{
			paint.setColor(circleProgressColor);
		}
		
		// Shrinks the radius so the arc's outer edge matches the ring's. With round_x 85, arcWidth
		// 14 and circleWidth 10, arc_x is 83, and both outer edges sit at 90.
		arc_x = (int) (round_x-(arcWidth-circleWidth)/2);
		RectF oval = new RectF(centre - arc_x, textY - arc_x, centre + arc_x, textY + arc_x);
		switch (style) {
		case 0:
			paint.setStyle(Paint.Style.STROKE);
			if (spinning) {
				paint.setColor(movingProgressColor);
				// While spinning, a fixed 90-degree sweep starts at spinAngle and ignores
				// progress.
				canvas.drawArc(oval, spinAngle, 90, false, paint);
			} else {
				if (animating) {
					paint.setColor(movingProgressColor);
				}
				// Android measures angles clockwise from 3 o'clock, so 270 starts the arc at the
				// top. The sweep uses integer math: displayProgress 25 of 100 gives 90 degrees.
				// The max == 0 check avoids a division by zero.
				canvas.drawArc(oval, 270, max == 0 ? 0 : 360 * displayProgress / max, false, paint); // 根据进度画圆弧
			}
			break;
		case 1:
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Style 1 draws a pie wedge (useCenter is true). It draws nothing at all while
			// progress, not displayProgress, is 0.
			if (progress != 0){
				if (spinning) {
					paint.setColor(movingProgressColor);
					canvas.drawArc(oval, spinAngle, 90, false, paint);
				} else {
					if (animating) {
						paint.setColor(movingProgressColor);
					}
					canvas.drawArc(oval, 270, max == 0 ? 0 : 360 * displayProgress / max, true, paint);
				}
			}
			break;
		}
		
		//圆圈上的小圆及文字
		if(textOnCircleShow && !spinning){
			// The marker appears only once the animation has settled. The angle is measured
			// clockwise from the top, with sin giving x and minus cos giving y. Progress 25 of 100
			// gives π/2, which puts the marker at (centre + arc_x, textY), the 3 o'clock point.
			// The label uses progress plus "%" directly instead of textPercent and sits 10 pixels
			// below the point.
			if(progress ==displayProgress ){
				paint.setColor(circleProgressColor);
				paint.setStyle(Paint.Style.FILL); 
				paint.setStrokeWidth(radiusSmallCircle);
				paint.setAntiAlias(true);
				
				double angle = 2 * ((double) progress / max) * Math.PI;
				float cx = centre + (float) (arc_x*Math.sin(angle));
				float cy = textY - (float) (arc_x*Math.cos(angle));
				
				canvas.drawCircle(centre + (float) (arc_x * Math.sin(2 * Math.PI * progress / max)), textY - (float) (arc_x * Math.cos(2 * Math.PI * progress / max)), radiusSmallCircle, paint);
				String percentNum = progress+"%";
				float textWidth = textOnCirclePaint.measureText(percentNum);
				canvas.drawText(progress+"%", cx-(textWidth-8)*density/2, cy+10, textOnCirclePaint);
			}
		}
	}
	
	/**
	 * The spinning check keeps a second call from queueing another message-2 chain, which would
	 * double the spin speed. Frame animation turns on only when a non-empty image set exists.
	 */
	public synchronized void start() {
		if (!spinning) {
			spinning = true;
			if (images!=null && images.length>0) {
				imageAnimating = true;
			}
			handler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * Clears the spin flags and removes pending spin messages. The progress animation on message 1
	 * keeps running.
	 */
	public synchronized void stop() {
		if (spinning) {
			spinning = false;
			if (imageAnimating) {
				imageAnimating = false;
			}
			handler.removeMessages(2);
		}
	}

	public synchronized int getMax() {
		return max;
	}

	public synchronized void setMax(int max) {
		// A max of 0 still passes this check; onDraw then draws no arc.
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * Clamps the value into [0, max], so with max 100 a call with 150 stores 100. A changed value
	 * removes pending message-1 items before sending a new one, so only one animation chain runs.
	 * An unchanged value only redraws.
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			if (progress - displayProgress != 0) {
				animating = true;
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
			} else {
				postInvalidate();
			}
		}
	}

	public int getCricleColor() {
		return circleColor;
	}

	/**
	 * The Cricle and Round accessors read and write the same two colour fields. None of them
	 * invalidates, so changes appear on the next redraw.
	 */
	public void setCricleColor(int cricleColor) {
		this.circleColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return circleProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.circleProgressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		textPaint.setColor(textColor);
	}

	public float getTextSize() {
		return textSize;
	}

	/**
	 * Besides resizing the text, this value feeds the ring's vertical centre in onDraw whenever
	 * the text is shown.
	 */
	public void setTextSize(float textSize) {
		this.textSize = textSize;
		textPaint.setTextSize(textSize);
	}

	public float getRoundWidth() {
		return circleWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.circleWidth = roundWidth;
	}
	
	public int getRoundColor() {
		return circleColor;
	}

	public void setRoundColor(int circleColor) {
		this.circleColor = circleColor;
	}

	public int getRoundProgressColor() {
		return circleProgressColor;
	}

	public void setRoundProgressColor(int circleProgressColor) {
		this.circleProgressColor = circleProgressColor;
	}

	public void setTextIsDisplayable(boolean isDisplayable) {
		this.textDisplayable = isDisplayable;
	}
	
	public int getImageRes() {
		return imageRes;
	}

	/**
	 * Recycles the old bitmap before decoding the new resource, then schedules a redraw.
	 */
	public synchronized void setImageRes(int imageRes) {
		this.imageRes = imageRes;
		if(image!=null){
			image.recycle();
		}
		image = BitmapFactory.decodeResource(getResources(), imageRes);
		postInvalidate();
	}

	public void setImageShow(boolean imageShow) {
		this.imageShow = imageShow;
	}

	public int[] getImages() {
		return images;
	}

	/**
	 * Recycles and drops the previous frames, then decodes each resource id in array order. The
	 * array must be non-null, since its length is read unconditionally.
	 */
	public void setImages(int[] images) {
		this.images = images;
		if(imageBitmaps!=null && imageBitmaps.size()>0){
			for(int i=0; i<imageBitmaps.size(); i++){
				imageBitmaps.get(i).recycle();
			}
			// drop the recycled bitmaps so the new set starts at index 0
			imageBitmaps.clear();
		}
		for(int i=0; i<images.length; i++){
			imageBitmaps.add(BitmapFactory.decodeResource(context.getResources(), images[i]));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(image!=null && image.isRecycled()){
			image = BitmapFactory.decodeResource(getResources(), imageRes);
		}
		if(images!=null && imageBitmaps.size()>0 && imageBitmaps.get(0).isRecycled()){
			setImages(images);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Releases every bitmap this view decoded, then stops the spin messages so no further
		// redraws are posted. onAttachedToWindow decodes them again.
		if(image!=null){
			image.recycle();
		}
		if(imageBitmaps!=null && imageBitmaps.size()>0){
			for(int i=0; i<imageBitmaps.size(); i++){
				imageBitmaps.get(i).recycle();
			}
		}
		stop();
		super.onDetachedFromWindow();
	}
	
}
