/*
 * Fetches residual-file lists for stored packages from a ResidualClient and writes them into the
 * residual file table, twenty packages per request. A singleton holds the application context.
 * initSync syncs every stored package on a new thread, and scheduleRegularSync sets a daily wakeup
 * alarm aimed at AlarmReceiver. When a batch's fetch returns a non-null map, each returned
 * package's rows are replaced and every package in the batch gets its update time stamped.
 */
package com.zenrivio.residualfiles.synchronizer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.residualfiles.scan.PackageEntry;
import com.zenrivio.residualfiles.scan.ResidualClient;
import com.zenrivio.residualfiles.storage.PackageRecord;
import com.zenrivio.residualfiles.storage.PackageTable;
import com.zenrivio.residualfiles.storage.ResidualFileInfo;
import com.zenrivio.residualfiles.storage.ResidualFileTable;
import com.zenrivio.residualfiles.util.Crypto;
import com.zenrivio.residualfiles.util.FileUtil;
import com.zenrivio.residualfiles.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResidualSynchronizer {

	private Context appContext;
	private static ResidualSynchronizer instance = null;

	public static synchronized ResidualSynchronizer getInstance(Context context) {
		if (instance == null) {
			synchronized (ResidualSynchronizer.class) {
				if (instance == null)
					instance = new ResidualSynchronizer(context);
			}
		}
		return instance;
	}

	private ResidualSynchronizer(Context context) {
		// The application context is kept so that the long-lived singleton does not hold on to
		// whichever receiver or service context created it first.
		appContext = context.getApplicationContext();
	}

	public void initSync() {
		Logger.info("Synchronizer", "initSync start");

		PackageTable pt = new PackageTable(appContext);
		List<PackageRecord> list = pt.getAllPackages();

		if (list.size() > 0) {
			syncPackages(list);
		}
	}

	public void syncPackages(List<PackageRecord> list) {
		SyncThread st = new SyncThread(list);
		// start() runs the sync on a new thread. RegularSyncSerice calls run() directly to stay on
		// its own thread.
		st.start();
	}

	public void scheduleRegularSync() {
		Logger.info("Synchronizer", "scheduleRegularSync start");

		Intent intent = new Intent(appContext, AlarmReceiver.class);
		intent.setAction("com.zenrivio.intent.regular_sync");
		// Each call builds a matching intent, so getBroadcast returns the same PendingIntent, and
		// setRepeating replaces an earlier alarm instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		// The first run is one day from now and the alarm then repeats daily. RTC_WAKEUP wakes the
		// device when it fires.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	public class SyncThread extends Thread {
		private static final int BATCH_SIZE = 20;
		private List<PackageRecord> list;

		public SyncThread(List<PackageRecord> batch) {
			list = batch;
		}

		public void run() {
			Logger.info("Synchronizer", "Sync thread started.");
			// The list passed in is consumed, so it must support removal. With 45 records this
			// syncs 20, clears them, syncs 20, clears them, and the last block syncs the remaining
			// 5.
			while (list.size() > BATCH_SIZE) {
				syncBatch(list.subList(0, BATCH_SIZE));
				list.subList(0, BATCH_SIZE).clear();
			}

			if (list.size() > 0) {
				syncBatch(list);
			}
		}

		private void syncBatch(List<PackageRecord> batch) {
			Map<String, PackageRecord> packagesTable = new HashMap<String, PackageRecord>();
			PackageTable pt = new PackageTable(appContext);
			ResidualClient client = new ResidualClient();
			ResidualFileTable rt = new ResidualFileTable(appContext);

			// A fresh eight-character salt is set on Crypto before each batch's request is built.
			Crypto.setSalt(FileUtil.randomString(8));

			List<PackageEntry> pkgs = new ArrayList<PackageEntry>();
			for (PackageRecord pi : batch) {
				PackageEntry pkg = new PackageEntry();
				pkg.setPkgName(pi.getPackageName());
				pkg.setVersionCode(pi.getVersion());
				pkg.setPkgId(pi.getId());
				pkgs.add(pkg);
			}

			Map<String, List<ResidualFileInfo>> residuals = client.fetchResiduals(pkgs);

			if (residuals != null) {
				Set<Map.Entry<String, List<ResidualFileInfo>>> resultSet = residuals.entrySet();
				Iterator<Map.Entry<String, List<ResidualFileInfo>>> it = resultSet.iterator();

				while (it.hasNext()) {
					Map.Entry<String, List<ResidualFileInfo>> entry = it.next();
					String pkgId = entry.getKey();
					List<ResidualFileInfo> files = entry.getValue();

					// The map key is not used. Old rows are deleted by the package id of the
					// list's first file before the new list is inserted, so each sync replaces
					// that package's rows instead of appending to them.
					rt.deleteByPackageId(files.get(0).getPackageId());
					rt.insertResidualFiles(files);
				}

				// One timestamp is used for the whole batch, including packages that had no entry
				// in the result. When the fetch returns null, nothing is stamped.
				long now = System.currentTimeMillis();
				for (PackageRecord pi : batch) {
					pt.updateUpdateTime(pi.getPackageName(), now);
				}
			}
		}

	}
}
