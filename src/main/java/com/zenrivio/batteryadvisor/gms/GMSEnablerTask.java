/*
 * Sets one enabled state on every package named in the gms_packages string array, on a background
 * thread, then shows a success or failure toast on the UI thread. The constructor fixes the mode
 * and the two message ids. doInBackground calls setApplicationsEnabled, and onPostExecute passes
 * its result to showFeedback.
 */
package com.zenrivio.batteryadvisor.gms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;

import java.util.Arrays;
import java.util.List;

public final class GMSEnablerTask extends AsyncTask<Void, Void, Boolean> {

	private Context			context;
	private List<String>	packageNames;
	private int[]			messageIds;
	private int				mode;

	@Override
	protected Boolean doInBackground(Void... params) {
		return this.setApplicationsEnabled(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		this.showFeedback(result);
	}

	public GMSEnablerTask(Context context, int mode, int[] messageIds) {
		this.context = context;
		this.packageNames = Arrays.asList(this.context.getResources().getStringArray(R.array.gms_packages));

		this.mode = mode;

		// Index 0 is the success message and index 1 the failure message; a null or too-short
		// array gets defaults, and any mode other than ENABLED gets the disable texts.
		this.messageIds = new int[2];
		if (messageIds == null || messageIds.length < 2) {
			if (this.mode == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				this.messageIds[0] = R.string.gms_enable_success;
				this.messageIds[1] = R.string.gms_enable_failure;
			} else {
				// Default is disable
				this.messageIds[0] = R.string.gms_disable_success;
				this.messageIds[1] = R.string.gms_disable_failure;
			}
		} else {
			this.messageIds[0] = messageIds[0];
			this.messageIds[1] = messageIds[1];
		}
	}

	public GMSEnablerTask(Context context, int mode) {
		this(context, mode, null);
	}

	protected Boolean setApplicationsEnabled(Void... params) {
		boolean result = false;

		PackageManager packageManager = this.context.getPackageManager();
		int count = this.packageNames == null ? 0 : this.packageNames.size();
		for (int i = 0; i < count; i++) {
			try {
				// Flags of 0 do not ask for DONT_KILL_APP.
				packageManager.setApplicationEnabledSetting(this.packageNames.get(i), this.mode, 0);
			} catch (Exception e) {
				DebugLog.debugThrowable("GMSEnablerTask", "Failed to call setApplicationEnabledSetting()", e);
				// Returns false at the first failure; packages already handled keep their new
				// state.
				return result;
			}
		}
		result = true;

		return result;
	}

	protected void showFeedback(Boolean params) {
		try {
			int id = params ? this.messageIds[0] : this.messageIds[1];
			Toast.makeText(this.context, id, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			DebugLog.debugThrowable("GMSEnablerTask", "Failed to show feedback toast. success:" + params, e);
		}
	}
}
