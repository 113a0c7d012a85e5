/*
 * Deletes a list of file paths on a background thread and, if at least one deletion reports
 * success, posts a long toast on the main thread showing a size and an app label. clean stores the
 * context, label and size in fields that the posted Runnable and formatSize read later, so the
 * toast shows whatever the latest clean call on this instance stored.
 */
package com.zenrivio.batteryadvisor.residual;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.residualfiles.util.FileUtil;
import com.zenrivio.residualfiles.util.Logger;
import com.zenrivio.sc.utils.SizeFormatter;

import java.io.File;

public class ResidualFileCleaner {

	Context context;
	String appLabel;
	long totalSize;

	public void clean(Context context, String[] files, String appName, long mTotalSize) {
		this.context = context;
		this.appLabel = appName;
		this.totalSize = mTotalSize;
		new CleanerThread(context, files).start();
	}

	public class CleanerThread extends Thread {

		private String[] files = null;
		private Context context = null;

		public CleanerThread(Context context, String[] files) {
			super("ResidualFileCleanerThread");
			this.context = context;
			this.files = files;
		}

		public void run() {
			boolean bDeleted = false;
			Logger.info("ResidualFileCleaner", "Residual file clean thread started.");
			if (files != null && files.length > 0) {
				for (String fileName : files) {
					try {
						// The toast is shown if any of the files was deleted.
						bDeleted |= FileUtil.deleteFile(new File(fileName));
					} catch (Exception e) {
						// A failure on one path is only logged; the loop goes on with the
						// remaining paths.
						DebugLog.errorThrowable("ResidualFileCleaner", "Exception ", e);
					}
				}
			}
			if (bDeleted) {
				// Toasts must be shown from the UI thread, so the work is posted to the main
				// looper instead of run here.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						String textTemp = context.getResources().getString(R.string.residual_toast);
						// The format string receives the formatted size first and the app label
						// second.
						String text = String.format(textTemp, formatSize(totalSize), appLabel);
						Toast.makeText(context, text, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	String formatSize(long value)
	{
		// The limit is 104,857,600 bytes; for example 209,715,200 bytes gives the fixed text ">
		// 100 MB", while 5,242,880 bytes goes to SizeFormatter.
		return (value > (100 * 1024 * 1024))?"> 100 MB":SizeFormatter.formatSize(context, value, 1);
	}
}
