/*
 * Contract for a yes-or-no check that a feature is restricted in a given context.
 */
package com.zenrivio.utils;

import android.content.Context;

public interface Restriction {
	public boolean isRestricted(Context context);
}
