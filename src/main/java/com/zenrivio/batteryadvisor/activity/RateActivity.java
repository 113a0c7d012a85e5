/*
 * Asks the user whether to rate the app. Yes opens the app's store page and no opens the feedback
 * screen; each records a rating event and closes this activity.
 */
package com.zenrivio.batteryadvisor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.toast.SimpleToast;
import com.zenrivio.batteryoptimizer.R;
import com.ixsarix.rating.RateTheAppManager;
import com.ixsarix.utils.PhoneUtils;

public class RateActivity extends Activity {
	private TextView yesView;
	private TextView noView;
	private RateClickListener rateClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);
		yesView = (TextView) findViewById(R.id.tv_rate_yes);
		noView=(TextView)findViewById(R.id.tv_rate_no);
		rateClickListener=new RateClickListener();
		yesView.setOnClickListener(rateClickListener);
		noView.setOnClickListener(rateClickListener);
		AnalyticsEvents.sendScreenViewEvent(
				getApplicationContext(), 21, null, null);
	}

	class RateClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The store is Amazon's when the app was installed from it or the device is an Amazon
			// one, otherwise Google Play; the toast message is picked to match the store.
			case R.id.tv_rate_yes:

				int noFilerMsg;
				String prefix;
				if (PhoneUtils.isInstalledFromAmazon(RateActivity.this)
						|| RateTheAppManager.isAmazonDevice(RateActivity.this)) {
					noFilerMsg = R.string.ws_user_feedback_rate_mms_msg_amazon;
					prefix = "amzn://apps/android?p=";
				} else {
					noFilerMsg = R.string.ws_user_feedback_rate_mms_msg_playstore;
					prefix = "market://details?id=";
				}
				// The link is the store prefix plus this app's package name. If no app can handle
				// it, a toast is shown instead and no rating event is sent.
				try {
					String pkg = getApplicationContext().getPackageName();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + pkg));
					// The store opens in a new task, apart from this activity, which finishes
					// right after.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					RateActivity.this.startActivity(intent);
					AnalyticsEvents.sendRatingEvent(getApplicationContext(), 1);
				} catch (ActivityNotFoundException e) {
					SimpleToast.makeToastFromRes(RateActivity.this, noFilerMsg, Toast.LENGTH_SHORT).show();
				}
				// Finishes whether or not the store could be opened.
				RateActivity.this.finish();
				break;
			case R.id.tv_rate_no:
				// The no answer opens the feedback form and sends rating value 0, against 1 for
				// opening the store.
				startActivity(new Intent(RateActivity.this,UserFeedbackActivity.class));
				AnalyticsEvents.sendRatingEvent(getApplicationContext(), 0);
				RateActivity.this.finish();
				break;
			}
		}
	}

}
