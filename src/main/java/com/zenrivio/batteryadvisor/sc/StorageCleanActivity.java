/*
 * Shows the storage clean screen. While the activity exists it listens for battery report events
 * and opens ReportsActivity with the values from each event. The action bar home view returns to
 * PSMainActivity and closes this screen. Each resume acknowledges notifier threshold 3 when it has
 * been reached and passes the current intent on to the notification click handlers.
 */
package com.zenrivio.batteryadvisor.sc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.alerts.triggers.RetentionNotificationManager;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryadvisor.reports.BatteryReportEvent;
import com.zenrivio.batteryadvisor.reports.ReportNotifier;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryoptimizer.R;

public class StorageCleanActivity extends BaseActivity implements
		ReportNotifier.Listener {

	public final static Boolean DEBUG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sc_main_layout);
		// Registered here and removed in onDestroy, so the notifier stops holding this activity
		// once it is destroyed.
		ReportNotifier.getInstance().addListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the layout set there already contains the home view that
		// findViewById looks up.
		setupHomeButton();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume read the newest launch intent, so a click on a
		// later notification is also reported.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle(getString(R.string.sc_actionbar_title));
		// Only once threshold 3 is reached is it marked as noticed and an update requested.
		if (BatteryNotifier.getInstance(this).isThresholdReached(3)) {
			BatteryNotifier.getInstance(this).setNoticedFlag(3, true);
			BatteryNotifier.getInstance(this).requestUpdate(this);
		}

		// Runs on every resume, whether or not the threshold was reached, using the intent last
		// set.
		BatteryNotifier.getInstance(this).reportNotificationClick(getIntent(), 3);
		RetentionNotificationManager.getInstance(this).onNotificationClicked(
				this.getIntent());

	}

	private void setupHomeButton() {
		View actionbarHome = findViewById(R.id.actionbar_home);
		actionbarHome.setEnabled(true);
		actionbarHome.setClickable(true);
		actionbarHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Uses the application context to open the main screen, then finishes this one so
				// it is not left behind it.
				startActivity(new Intent(StorageCleanActivity.this
						.getApplicationContext(), PSMainActivity.class));
				finish();
			}
		});
	}

	@Override
	public void onReport(BatteryReportEvent event) {

		Intent i = new Intent(this, ReportsActivity.class);
		// Each report value is copied into its own extra key for ReportsActivity to read.
		i.putExtra("report_type", event.getReportType());
		i.putExtra("extra_report_type_battery_value", event.getBatteryValue());
		i.putExtra("extra_report_type_empty", event.getEmptyValue());
		i.putExtra("extra_report_type_memory_value", event.getMemoryValue());
		i.putExtra("extra_report_type_storage_value", event.getStorageValue());
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		ReportNotifier.getInstance().removeListener(this);
		super.onDestroy();
	}
}
