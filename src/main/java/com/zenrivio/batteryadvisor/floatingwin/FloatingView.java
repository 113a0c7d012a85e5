/*
 * LinearLayout whose static width and height set the size that FloatingWindowManager gives the
 * window it adds.
 */
package com.zenrivio.batteryadvisor.floatingwin;

import android.content.Context;
import android.widget.LinearLayout;

public class FloatingView extends LinearLayout {

    public static int width;
    public static int height;
	public FloatingView(Context context) {
		super(context);
	}
}
