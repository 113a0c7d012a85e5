/*
 * Wraps a Bitmap in a BitmapDrawable whose density comes from the given Resources.
 */
package com.ixsarix.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

	public static Drawable toDrawable(Resources resources, Bitmap bitmap) {
		return new BitmapDrawable(resources, bitmap);
	}

}
