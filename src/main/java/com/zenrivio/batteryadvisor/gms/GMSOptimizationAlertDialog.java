/*
 * An activity with an empty layout that hosts one alert dialog listing the packages passed in the
 * "packages" extra, each shown with its icon and name. The positive button starts a GMSEnablerTask
 * that disables, for the user, every package in the task's own gms_packages resource list, not the
 * list shown. Any dismissal of the dialog finishes the activity, so its lifetime follows the
 * dialog's.
 */
package com.zenrivio.batteryadvisor.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class GMSOptimizationAlertDialog extends Activity {

	private boolean dialogShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An empty layout leaves the dialog as the only visible content.
		LinearLayout layout = new LinearLayout(this);
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The dialog is built on the first onResume only, so a return to this activity while it
		// is still alive keeps the dialog that is already showing.
		if (this.dialogShown) {
			return;
		}
		this.dialogShown = true;
		Intent intent = getIntent();
		// May be null, and then the list gets no adapter and shows empty.
		ArrayList<String> packages = intent.getStringArrayListExtra("packages");
		this.showDialog(this, packages);
	}

	private void showDialog(final Context context, final List<String> packageNames) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle(context.getString(R.string.gms_dlg_disable_title));

		View dialogView = LayoutInflater.from(context).inflate(R.layout.gms_disable_apps, null);
		builder.setView(dialogView);
		ListView lstPackages = (ListView) dialogView.findViewById(R.id.lst_packages);
		if (packageNames != null && packageNames.size() > 0) {
			ArrayList<String> innerPackageNames = new ArrayList<String>(packageNames);
			lstPackages.setAdapter(new PackageListAdapter(context, innerPackageNames));
		}

		builder.setPositiveButton(this.getString(R.string.gms_dlg_btn_positive), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On success the restore tip is shown in place of the usual disable-success text;
				// the order is success first, failure second.
				int[] messageIds = {
					R.string.gms_restore_tip,
					R.string.gms_disable_failure
				};
				// The application context is used because the activity finishes as soon as the
				// dialog is dismissed, which the click does, while the toast is shown after the
				// task completes.
				new GMSEnablerTask(getApplicationContext(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, messageIds).execute();
			}
		});

		// No action is needed here; dismissing the dialog already finishes the activity.
		builder.setNegativeButton(this.getString(R.string.gms_dlg_btn_negative), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Here context is this activity, passed in from onResume.
				if (context != null && context instanceof Activity) {
					((Activity) context).finish();
				}
			}
		});
		alertDialog.show();
	}

	private class PackageListAdapter extends BaseAdapter {

		private List<PackageItem> items;
		private Context context;

		@Override
		public Object getItem(int position) {
			return this.getItemAt(position);
		}

		PackageListAdapter(Context context, List<String> packageNames) {
			this.context = context;

			PackageManager packageManager = context.getPackageManager();
			int count = packageNames == null ? 0 : packageNames.size();
			this.items = new ArrayList<PackageItem>();
			// Packages that are not installed are skipped, so getCount can be smaller than the
			// input list, and positions refer only to the installed packages.
			for (int i = 0; i < count; i++) {
				try {
					String packageName = packageNames.get(i);
					PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

					PackageItem item = new PackageItem();
					item.icon = packageInfo.applicationInfo.loadIcon(packageManager);
					item.packageName = packageName;

					this.items.add(item);
				} catch (PackageManager.NameNotFoundException e) {
					DebugLog.debugThrowable("GMSOptimizationAlertDialog", "invalide package name:" + packageNames.get(i), e);
				}
			}
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		public PackageItem getItemAt(int index) {
			return this.items.get(index);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The row view is inflated only once; the item for the current position is attached
			// every time, so a recycled view shows the right item.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.gms_package_list_item, parent, false);
			}
			convertView.setTag(this.getItemAt(position));

			PackageItem packageItem = (PackageItem) convertView.getTag();
			ImageView imgThumb = (ImageView) convertView.findViewById(R.id.icon);
			imgThumb.setImageDrawable(packageItem.icon);

			TextView txtEntryName = (TextView) convertView.findViewById(R.id.name);
			// The raw package name is shown, not the application label.
			txtEntryName.setText(packageItem.packageName);

			return convertView;
		}

		private class PackageItem {
			Drawable icon;
			String packageName;
		}
	}
}
