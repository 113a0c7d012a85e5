package com.zenrivio.dynamicbranding;

/**
 * Lifecycle of one branding operation. BrandingCallbackDispatcher posts these calls on a
 * background handler, not on the caller's thread.
 */
public interface BrandingCallback {
    /**
     * Called when operation is started
     */
	void onStart();
	
	/**
     * Called when making progress.
     * @param progress the percentage of completion
     */
	void onProgress(int progress);
	
    /**
     * Called when operation is success, or failed with error code
     * @param error the error code
     */
	void onSuccess(int error);
	
	/**
     * Called when finished
     * @param error the error code
     */
	void onFinish(int error);
}
