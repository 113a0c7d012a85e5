package com.zenrivio.batteryadvisor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.elmetor.accessibility.battery.CallbackRegistry;
import com.zenrivio.batteryadvisor.reports.BatteryReportEvent;
import com.zenrivio.batteryadvisor.reports.ReportNotifier;
import com.zenrivio.batteryadvisor.reports.ReportsActivity;
import com.zenrivio.batteryadvisor.alerts.triggers.RetentionNotificationManager;
import com.zenrivio.batteryoptimizer.R;

/**
 * Lists the apps that drain the battery (VerticalRankFragment). Stop hands the ticked apps to the
 * registered list (CallbackRegistry); the report of the stop opens the report screen.
 */
public class HogAppsActivity extends BOBaseActivity implements ReportNotifier.Listener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hog_apps);
		findViewById(R.id.stopapp_battery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only this screen's list: the data screen registers too while it lives.
				for (CallbackRegistry.Callback callback : CallbackRegistry.getCallbacks()) {
					if (callback instanceof Fragment && ((Fragment) callback).getActivity() == HogAppsActivity.this) {
						callback.onFinished();
					}
				}
			}
		});
		ReportNotifier.getInstance().addListener(this);
	}

	@Override
	public void onReport(BatteryReportEvent event) {
		Intent i = new Intent(this, ReportsActivity.class);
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

	@Override
	protected void onResume() {
		super.onResume();
		RetentionNotificationManager.getInstance(this).onNotificationClicked(getIntent());
	}
}
