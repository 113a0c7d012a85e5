/*
 * A bar that inflates its own layout with a cancel button and listens for clicks on that button. A
 * click sets a visibility according to hideBehavior, and every click ends by removing the bar from
 * its parent ViewGroup if it has one.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.zenrivio.batteryoptimizer.R;

public class SettingsRestoredInfoBar extends LinearLayout implements
		View.OnClickListener {

	private static final int HIDE_GONE = 1;
	private static final int HIDE_INVISIBLE = 2;
	private static final int HIDE_CHILD = 3;

	public SettingsRestoredInfoBar(Context context) {
		this(context, null);
	}

	public SettingsRestoredInfoBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater factory = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the inflated views become children of this bar, and the returned
		// view is the bar itself.
		View layout = factory.inflate(R.layout.settings_restored_info_bar,
				this, true);
		View btnCancel = layout
				.findViewById(R.id.bnt_cancel_settings_restored_bar);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (hideBehavior) {
		case HIDE_GONE: {
			this.setVisibility(View.GONE);
			break;
		}
		case HIDE_INVISIBLE: {
			this.setVisibility(View.INVISIBLE);
		}
		case HIDE_CHILD: {
			hideSelf();
		}
		default: {
			this.setVisibility(View.GONE);
		}
		}

		this.hideSelf();
	}

	public void setHideBehavior(int hideBehavior) {
		this.hideBehavior = hideBehavior;

	}

	/**
	 * Does nothing when the bar is detached or its parent is not a ViewGroup.
	 */
	private void hideSelf() {
		ViewParent parent = this.getParent();
		if (parent == null) {
			return;
		}
		if (parent instanceof ViewGroup) {
			ViewGroup parentVG = (ViewGroup) parent;
			parentVG.removeView(this);
		}
	}

	/**
	 * Defaults to HIDE_CHILD.
	 */
	private int hideBehavior = HIDE_CHILD;


}
