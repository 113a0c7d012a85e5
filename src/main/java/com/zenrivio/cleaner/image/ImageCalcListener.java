package com.zenrivio.cleaner.image;

/**
 * to get the similar picture
 *
 */
public interface ImageCalcListener {
	/**
	 * Start to scan similar photo
	 */
	public void onStart();

	/**
	 * The result of scan task.
	 *
	 * @param imageInfo
	 *            The ImageInfo
	 * @param isExist
	 *            flag
	 */
	public void onResult(ImageInfo imageInfo, boolean isExist);
}
