package com.zenrivio.cleaner.image;

/**
 * Collects the images that a blur scan measured.
 *
 */
public interface ImageCalcListener {
	/**
	 * Adds a measured image.
	 *
	 * @param imageInfo
	 *            The ImageInfo
	 * @param isBlur
	 *            whether it also goes to the blurry images
	 */
	public void addResult(ImageInfo imageInfo, boolean isBlur);

	/**
	 * Every found image was measured.
	 */
	public void markDone();
}
