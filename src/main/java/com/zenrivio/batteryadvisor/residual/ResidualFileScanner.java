/*
 * Scans for leftover files of one package on a background thread using ResidualFileManager, joins
 * each returned path onto the external storage root, and keeps those whose size is positive. If
 * the kept files add up to more than zero bytes, it launches ResidualFileDialog with the package,
 * the total and the path list; otherwise it records an analytics "not found" event. foundFiles
 * belongs to the scanner instance and is only appended to, so paths from earlier scans on the same
 * instance also reach later dialogs.
 */
package com.zenrivio.batteryadvisor.residual;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.residualfiles.ResidualFileManager;
import com.zenrivio.residualfiles.util.FileUtil;
import com.zenrivio.residualfiles.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ResidualFileScanner - it scans deleted appList residual files in background
 */

public class ResidualFileScanner {
	List<String> foundFiles = new ArrayList<String>();

	/**
	 * Returns at once; mode and searchExternal are handed unchanged to getResidualFiles on the new
	 * thread.
	 */
	public void startScan(Context context, String pkg, int mode, boolean searchExternal) {
		new ScanThread(context, pkg, mode, searchExternal).start();
	}

	public class ScanThread extends Thread {
		private Context context = null;
		private String packageName = null;
		private int scanMode;
		private boolean includeSystem = false;

		public ScanThread(Context context, String pkg, int mode, boolean searchExternal) {
			super("ResidualFileScanThread");
			this.context = context;
			this.packageName = pkg;
			this.scanMode = mode;
			this.includeSystem = searchExternal;
		}

		public void run() {
			Logger.info("ResidualFileScanner", "Residual file scan thread started.");
			boolean bOkToExecute = true;
			String strExternalDir = FileUtil.getExternalStoragePath();
			// On Gingerbread or later, an empty storage path ends the scan with no dialog and no
			// analytics event.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && "".equals(strExternalDir)){
				bOkToExecute = false;
			}
			if(bOkToExecute){
				ResidualFileManager rfm = ResidualFileManager.getInstance(context);
				List<String> residuals = rfm.getResidualFiles(packageName, scanMode, includeSystem);
				if (residuals != null && !residuals.isEmpty()) {
					Logger.info("ResidualFileScanner", residuals.size() + " residual files for "
							+ packageName);
					long totalSize = 0;
					for (String file : residuals) {
						long size = 0;
						try {
							// The storage root and the residual path are joined by plain string
							// concatenation, with no separator inserted.
							size = FileUtil.getFileSize(new File(strExternalDir + file));
							// A file reporting size 0 is neither counted nor passed to the dialog.
							if (size > 0) {
								totalSize += size;
								foundFiles.add(strExternalDir+file);
							}
						} catch (Exception e) {
							// An exception on one file skips only that file.
							DebugLog.errorThrowable("ResidualFileScanner", "exception", e);
						}
					}
					Logger.info("ResidualFileScanner", "Total size of residual files : "
							+ totalSize);
					// Only positive sizes are added, so a positive total means at least one path
					// is in foundFiles.
					if (totalSize > 0) {
						Intent intent = new Intent();
						intent.setClass(context, ResidualFileDialog.class);
						// NEW_TASK is required to start an activity from a context that may not be
						// an Activity; CLEAR_TASK clears any task already holding the dialog.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra("package", packageName);
						intent.putExtra("size", totalSize);

						Bundle b = new Bundle();
						b.putStringArray("residual_files", foundFiles.toArray(new String[foundFiles.size()]));
						intent.putExtras(b);
						context.startActivity(intent);
					} else {
						// Reached when residuals were listed but none had a positive size; this is
						// reported as not found, not as a scan failure.
						notifyNotFound(context, packageName, false, true);
					}
				} else {
					Logger.info("ResidualFileScanner", "No residual files for " + packageName);
					// A null result passes bScanFailure true and isEmpty true; an empty list
					// passes false and true.
					notifyNotFound(context, packageName, (residuals == null), (residuals != null) ?residuals.isEmpty():true);
				}
			}
		}
	}	
	
	private void notifyNotFound(Context context, String pkg, boolean bScanFailure, boolean isEmpty){
		// 'bScanFailure == true' indicates something wrong happened during
		// scanning
		// 'bScanFailure == false' indicates no found

		AnalyticsEvent event = new AnalyticsEvent();
		
		event.setFeature(context.getResources().getString(R.string.ga_feature_residualfile));
		event.setCategory(context.getResources().getString(R.string.ga_category_residualfile));
		
		// The event is flagged as neither interactive nor user initiated, since the scan runs in
		// the background.
		event.setInteractive(false);
		event.setUserInitiated(false);
		
		event.setEvent(context.getResources().getString(R.string.ga_unique_id_residualfile));
		event.setAction(context.getResources().getString(R.string.ga_action_residualfile_notfound));
		// The package name is the label, so not-found events can be told apart per package.
		event.setLabel(pkg);
		event.setDesired(true);
		
		GATracker.track(context, event);
	}
}
