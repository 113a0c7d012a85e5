/*
 * Activity whose whole content is a full-screen FrameLayout with view id 1, so fragment
 * transactions can place fragments into it by that id.
 */
package com.zenrivio.batteryadvisor.container;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FragmentContainerActivity extends FragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout layout = new FrameLayout(this);
		layout.setId(1);
		setContentView(layout,params);
	}
	
}
