/*
 * Keeps a local package table in step with app install and removal broadcasts, and starts a
 * residual-file sync for each newly installed package. On an add it builds a record from the
 * installed app's version, label and saved icon, stores it, and syncs the row read back from the
 * table. On a removal that is not part of an update it marks the stored record as uninstalled
 * instead of deleting it.
 */
package com.zenrivio.residualfiles.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.residualfiles.storage.PackageRecord;
import com.zenrivio.residualfiles.storage.PackageTable;
import com.zenrivio.residualfiles.synchronizer.ResidualSynchronizer;
import com.zenrivio.residualfiles.util.AppUtil;
import com.zenrivio.residualfiles.util.FileUtil;
import com.zenrivio.residualfiles.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PackageChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null && intent != null && intent.getAction() != null) {
			PackageTable pt = new PackageTable(context);
			String action = intent.getAction();
			// strip the "package:" scheme prefix
			String pkg = intent.getDataString().substring(8);

			Logger.info("PackageChangeReceiver", "package: " + pkg + ", " + action);

			if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
				// install
				PackageRecord pi = new PackageRecord();

				pi.setPackageName(pkg);
				pi.setVersion(AppUtil.getVersionCode(context, pkg));
				pi.setAppName(AppUtil.getAppLabel(context, pkg));
				pi.setIconPath(FileUtil.saveAppIcon(context, pkg));
				pi.setInstalled(1);
				// The update time starts at zero; syncBatch overwrites it with the current time
				// after a successful fetch.
				pi.setUpdateTime(0l);

				pt.insertPackage(pi);
				// The record is read back so that the sync uses the stored row's values, including
				// the id that syncBatch sends with each package.
				PackageRecord installed = pt.queryPackage(pi.getPackageName());

				// start synchronizer
				List<PackageRecord> list = new ArrayList<PackageRecord>();
				list.add(installed);

				ResidualSynchronizer synchronizer = ResidualSynchronizer.getInstance(context);
				// syncPackages starts a new thread, so the receiver returns without waiting for
				// the fetch.
				synchronizer.syncPackages(list);

			} else if ("android.intent.action.PACKAGE_REMOVED".equals(action)
					|| "android.intent.action.PACKAGE_FULLY_REMOVED".equals(action)) {
				// EXTRA_REPLACING is true when the removal is one step of an update, and in that
				// case the record stays marked as installed.
				if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					PackageRecord pi = pt.queryPackage(pkg);

					// A package missing from the table is ignored.
					if (pi != null) {
						pi.setInstalled(0);
						pt.updatePackage(pi);
					}
				}
			} else if ("android.intent.action.PACKAGE_REPLACED".equals(action)) {
			}
		}
	}
}
