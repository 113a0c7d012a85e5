/*
 * Receives start, each blurry image found, and end of a search.
 */
package com.zenrivio.cleaner.image.blur;

import com.zenrivio.cleaner.image.ImageInfo;

public interface BlurryFindCallback {

    void onFindStart();
	void onBlurryImageFound(ImageInfo imageInfo);
	void onFindEnd();
}
