/*
 * Inflates the what's-new dialog layout into a floating view and takes its size from the dialog's
 * root layout. Its button reports state 1 and then closes the window.
 */
package com.zenrivio.batteryadvisor.whatsnew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.zenrivio.batteryadvisor.floatingwin.FloatingView;
import com.zenrivio.batteryadvisor.status.ShowFragmentManager;
import com.zenrivio.common.resources.R;

/**
 * logic for float window view of whatsnew
 */
public class WhatsNewFloatWindowView extends FloatingView {

	private Context context;

	@SuppressLint("ResourceAsColor")
	public WhatsNewFloatWindowView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.dialog_whats_new, this);
		View view = findViewById(R.id.ll_whats_new);
		// These come straight from the layout params, so they may hold match-parent or
		// wrap-content constants rather than pixel sizes.
		width = view.getLayoutParams().width;
		height = view.getLayoutParams().height;

		View btnEnaleWifiOpt = findViewById(R.id.btn_whats_new);
		btnEnaleWifiOpt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends state 1 first, then removes the window through the shared singleton
				// manager.
				ShowFragmentManager
						.getInstance(WhatsNewFloatWindowView.this.context)
						.notifyState(1);
				WhatsNewFloatWindow.getInstance(WhatsNewFloatWindowView.this.context)
						.removeFloatingWindow(WhatsNewFloatWindowView.this.context);
			}
		});

	}

}
