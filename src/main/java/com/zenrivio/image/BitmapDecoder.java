/*
 * Decodes an image file at reduced resolution. It first reads only the image bounds, then picks a
 * power-of-two sample size with calculateInSampleSize, and decodes again with that size applied.
 */
package com.zenrivio.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

	/**
	 * Doubles the sample size while half of each dimension, divided by it, still reaches the
	 * request. For example, 4000x3000 requested at 1000x750 has halves 2000x1500. The size goes 1
	 * to 2 to 4, stops at 4 because 1500/4 < 750, and decodes to 1000x750.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {

	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    // Images already within the request in both dimensions keep sample size 1.
	    if (height > reqHeight || width > reqWidth) {
	    	
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        
	        while ((halfHeight / inSampleSize) >= reqHeight
	                && (halfWidth / inSampleSize) >= reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    
	    return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmap(String pathName,
	        int reqWidth, int reqHeight) {

	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight, so the first
	    // pass allocates no pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, options);
	    
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	    // Must be cleared, or the second decodeFile would again return no bitmap.
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(pathName, options);
	}
}
