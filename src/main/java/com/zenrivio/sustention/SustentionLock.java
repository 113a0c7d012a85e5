package com.zenrivio.sustention;

import android.content.Context;
import android.os.Parcelable;

/**
 * A lock handed out by {@link SustentionManager}; it keeps SustentionService running until it is
 * released, and travels in parcels so another component can release it.
 */
public interface SustentionLock extends Parcelable {

	/**
	 * Releases this lock through the framework's sustention manager.
	 */
	public void releaseLock(Context context);
}
