/*
 * Decides whether a path names an image and decodes it with a sample size chosen from its pixel
 * dimensions. readImageSizeInfo reads only the bounds and sorts the image into a size class.
 * decodeBitmap maps that class to BitmapFactory options and throws for names that are not images
 * or for bounds that cannot be read.
 */
package com.zenrivio.cleaner.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.net.URLConnection;

public class ImageUtils {

	private enum ImageSize {
		NO_SIZE, NORMAL_SIZE, HUGE_SIZE, UNREASONABLE_RADIO_HUGE_SIZE
	}

	private static class ImageSizeInfo {
		int width;
		int height;
		ImageSize size;
	}

	/**
	 * Classes: both sides at most 512 gives NORMAL; otherwise integer side ratios of at most 15
	 * give HUGE; anything else is UNREASONABLE. Example: 4000x3000 is HUGE, and 10000x500 (ratio
	 * 20) is UNREASONABLE. Bounds of -1 from a failed decode give NO_SIZE.
	 */
	private static ImageSizeInfo readImageSizeInfo(String path) {

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, opt);

		ImageSizeInfo i = new ImageSizeInfo();

		i.width = opt.outWidth;
		i.height = opt.outHeight;

		if (opt.outWidth != -1 && opt.outHeight != -1) {
			if (opt.outWidth <= 512 && opt.outHeight <= 512) {
				i.size = ImageSize.NORMAL_SIZE;
			} else if (opt.outWidth / opt.outHeight <= 15
					&& opt.outHeight / opt.outWidth <= 15) {
				i.size = ImageSize.HUGE_SIZE;
			} else {
				i.size = ImageSize.UNREASONABLE_RADIO_HUGE_SIZE;
			}
		} else {
			i.size = ImageSize.NO_SIZE;
		}

		return i;
	}

	/**
	 * The bound is inclusive, so a height of 1440 passes.
	 */
	public static boolean isWithinLimit(int height) {
		return height <= 1440;
	}

	public static boolean isImageFile(String path) {
		// Guesses from the file name alone; the file contents are never read.
		final String contentType = URLConnection.guessContentTypeFromName(path);
		return contentType != null && contentType.startsWith("image");
	}

	public static Bitmap decodeBitmap(String path) throws Exception {
		if (!isImageFile(path)) {
			throw new Exception("readBitmapFromFile:path is not image file.");
		}

		ImageSizeInfo imageSizeInfo = readImageSizeInfo(path);
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDither = true;

		if (imageSizeInfo.size == ImageSize.NO_SIZE) {
			throw new Exception("Bitmap size is zero.");
		}

		if (imageSizeInfo.size == ImageSize.NORMAL_SIZE) {
			opt.inJustDecodeBounds = false;
		} else if (imageSizeInfo.size == ImageSize.HUGE_SIZE) {
			opt.inScaled = true;
			opt.inJustDecodeBounds = false;

			if (imageSizeInfo.height > 0 && imageSizeInfo.width > 0) {
				if (((float) imageSizeInfo.width / imageSizeInfo.height > 1)) {
					// Sampling is based on the longer side. Example: 4000x3000 gives 4000/512 = 7,
					// which the decoder rounds down to a power of two, 4, producing 1000x750.
					opt.inSampleSize = imageSizeInfo.width / 512;
				} else {
					opt.inSampleSize = imageSizeInfo.height / 512;
				}
			} else {
				throw new Exception("Bitmap width or height is zero.");
			}
		} else if (imageSizeInfo.size == ImageSize.UNREASONABLE_RADIO_HUGE_SIZE) {
			opt.inScaled = true;
			if (((float) imageSizeInfo.width / imageSizeInfo.height > 1)) {
				// Sampling is based on the shorter side over 64 (512/8). Example: 10000x500 is
				// wider than tall, so 500/64 = 7.
				opt.inSampleSize = imageSizeInfo.height / (512 / 8);
			} else {
				opt.inSampleSize = imageSizeInfo.width / (512 / 8);
			}
		}

		return BitmapFactory.decodeFile(path, opt);
	}
	
	public static boolean fileExists(String path){
		return new File(path).exists();
	}
}
