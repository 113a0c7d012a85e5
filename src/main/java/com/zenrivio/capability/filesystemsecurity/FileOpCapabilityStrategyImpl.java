/*
 * Subclass of the default file-operation strategy for the inflater constructor; it inherits the
 * any-enabled-FileOpCapability rule unchanged.
 */
package com.zenrivio.capability.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;

public class FileOpCapabilityStrategyImpl extends DefaultFileOpCapabilityStrategy {

	public FileOpCapabilityStrategyImpl(Context context, AttributeSet attr) {
		super(context, attr);
	}

}
