/*
 * Reports blurry images to a BlurryFindCallback, either by replaying stored image records or by
 * scoring files as a live scan finds them. startFind picks the path: the stored path runs scanTask
 * on a background executor, while the live path hands this object to ImageScanner, which calls
 * onFound for each file and onFinished at the end. Both paths count an image as blurry when
 * ImageUtils.isWithinLimit accepts its score and its delete flag is not positive.
 * calculateBlurScore derives the score with OpenCV from the spread of the Laplacian of the
 * grayscale image.
 */
package com.zenrivio.cleaner.image.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zenrivio.cleaner.image.ImageCalcListener;
import com.zenrivio.cleaner.image.ImageHashDao;
import com.zenrivio.cleaner.image.ImageInfo;
import com.zenrivio.cleaner.image.ImageScanner;
import com.zenrivio.cleaner.image.ImageUtils;
import com.zenrivio.cleaner.image.ScanResultListener;
import com.zenrivio.cleaner.storage.StorageStats;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;

import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.imgproc.Imgproc;

public class BlurryImagesFinder implements ScanResultListener {
    /**
     * Callback set by startFind and shared by both paths; scanTask does nothing while it is null.
     */
    private BlurryFindCallback listener;
    private Object lock = new Object();
    private Context context;
    /**
     * Runs on a background thread and brackets all results between onFindStart and onFindEnd, so
     * an empty table still yields a start and an end. Stored records are also filtered by whether
     * the file still exists on disk, which drops images removed since they were scored.
     */
    private Runnable scanTask = new Runnable() {

        @Override
        public void run() {
            if (listener != null) {
                listener.onFindStart();
                if (DebugLog.isLoggable("BlurryImagesFinder", Log.DEBUG)) {
                  DebugLog.debug("BlurryImagesFinder", "sunmitFound");
                }
                ImageHashDao dao = new ImageHashDao(context);
                List<ImageInfo> imgs = dao.getAllImages();
                if(imgs.size() > 0) {
                    for (ImageInfo img: imgs){
                        if (DebugLog.isLoggable("BlurryImagesFinder", Log.DEBUG)) {
                            DebugLog.debug("BlurryImagesFinder", "findBlurryImages path=" + img.getPath() + ",size=" + img.getSize());
                        }
                        boolean isBlurry = ImageUtils.isWithinLimit(img.getBlur());
                        boolean isDeleted = (img.getDeleteFlag() > 0);
                        if (isBlurry && !isDeleted && ImageUtils.fileExists(img.getPath()))
                            listener.onBlurryImageFound(img);
                    }
                }

                listener.onFindEnd();
            }
        }
        
    };
	
    public BlurryImagesFinder(Context ctx) {
        context = ctx.getApplicationContext();
    }

    @Override
    public void onFound(StorageStats.FileEntry entry, ImageCalcListener calcListener) {
        // Reuses a score the scanner already holds for this path; only unknown files are decoded
        // and scored, and addResult(info, true) hands the new record back so it can be stored.
        ImageInfo info = ImageScanner.getInstance().findByPath(entry.path);
        if (info == null) {
            int blur = calculateBlurScore(entry.path);
            info = new ImageInfo();
            info.setPath(entry.path);
            info.setSize(entry.size);
            info.setBlur(blur);
            calcListener.addResult(info, true);
            if (DebugLog.isLoggable("BlurryImagesFinder", Log.DEBUG)) {
                DebugLog.debug("BlurryImagesFinder", "execute form calculate path=" + info.getPath() + ",size=" + info.getSize());
            }
        }else {
            if (DebugLog.isLoggable("BlurryImagesFinder", Log.DEBUG)) {
                DebugLog.debug("BlurryImagesFinder", "execute from database path=" + info.getPath() + ",size=" + info.getSize());
            }
        }
        boolean isBlurry = ImageUtils.isWithinLimit(info.getBlur());
        boolean isDeleted = (info.getDeleteFlag() > 0);
        if (listener != null) {
            if (isBlurry && !isDeleted) {
                listener.onBlurryImageFound(info);
            }
        }
    }

    @Override
    public void onFinished(ImageCalcListener calcListener) {
        if (DebugLog.isLoggable("BlurryImagesFinder", Log.DEBUG)) {
            DebugLog.debug("BlurryImagesFinder", "onFinished");
        }
        // Marks the calculation done and ends the callback before saveAndReset persists and clears
        // the scanner's results.
        calcListener.markDone();
        listener.onFindEnd();
        ImageScanner.getInstance().saveAndReset(context);
    }

    public void findFromDatabase() {
        BackgroundExecutors.submit(scanTask);
    }

  public void startFind(BlurryFindCallback callback, boolean reset) {
    listener = callback;
    if (DebugLog.isLoggable("BlurryImagesFinder", Log.DEBUG)) {
      DebugLog.debug("BlurryImagesFinder", "findBlurryImages");
    }
    ImageScanner scanner = ImageScanner.getInstance();
    if (scanner != null) {
      // A scanner in state 3 with reset false sends the request to the stored records instead of
      // rescanning; any other state, or reset true, starts a live scan.
      if (scanner.getState() == 3 && !reset) {
        findFromDatabase();
      } else {
        listener.onFindStart();
        scanner.startScan(context, this, listener);
      }
    }
  }

    public void cancelFind(Context context, BlurryFindCallback listener) {
        ImageScanner scanner = ImageScanner.getInstance();
        if (scanner != null) {
            scanner.cancelScan(context, this, listener);
        }
    }

	/**
	 * Returns 1 when the file cannot be decoded, so unreadable or corrupt files score as low as
	 * possible.
	 */
	public int calculateBlurScore(String path) {
		final int minBlur = 1;
		Bitmap bitmap;
		try {

            bitmap = ImageUtils.decodeBitmap(path);
            if (bitmap == null)
                return minBlur;
		}catch (Exception e){
			return minBlur; // We use this as file may be corrupt
		}

		Mat image = new Mat();
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // OpenCV's bitmapToMat accepts only ARGB_8888 and RGB_565 bitmaps, so any other config is
        // copied to ARGB_8888 first.
        if (bitmapConfig != Bitmap.Config.ARGB_8888 && bitmapConfig != Bitmap.Config.RGB_565) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

		Utils.bitmapToMat(bitmap, image);
		Mat img_gray = new Mat();
		Imgproc.cvtColor(image, img_gray, 6);

		Mat gray=img_gray.clone();
		Imgproc.Laplacian(img_gray, gray, 0);

		MatOfDouble mMean = new MatOfDouble();
		MatOfDouble mStd = new MatOfDouble();
		Core.meanStdDev(gray, mMean, mStd);
		double stdValue = mStd.toArray()[0];
		double meanValue = mMean.toArray()[0];

		// Score is variance over mean of the Laplacian, times 100: a standard deviation of 20 and
		// a mean of 10 give 400 / 10 * 100 = 4000, while 2 and 5 give 80. A zero mean makes the
		// division infinite or NaN, which the int cast turns into Integer.MAX_VALUE or 0; 0 is
		// then raised to 1.
		int score = (int) (stdValue * stdValue / meanValue * 100);
        if (score <= minBlur) score = minBlur;    // set min blur

        // The bitmap is recycled only on the success path; the matrices are released here.
        image.release();
        img_gray.release();
        gray.release();
        mMean.release();
        mStd.release();
        bitmap.recycle();
		return score;
	}
}
