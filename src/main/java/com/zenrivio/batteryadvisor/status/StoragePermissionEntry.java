/*
 * Requests WRITE_EXTERNAL_STORAGE for the storage-cleanup feature, with the feature's license
 * taken from FeatureGate. Its one action sends analytics events before and after the system
 * request, and on refusal counts the denial and notifies StorageChangeNotifier listeners.
 * internalStartRequest first checks the never-ask flag: if it is set, it shows a toast and
 * notifies instead of asking. Otherwise it shows the tutorial when any queued action wants one, or
 * else requests the next permission.
 */
package com.zenrivio.batteryadvisor.status;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenrivio.app.BaseApplication;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.license.FeatureGate;
import com.zenrivio.permission.ActionEntry;
import com.zenrivio.permission.IActionEntry;
import com.zenrivio.permission.LicensedActionEntry;
import com.zenrivio.permission.PermissionHost;

public class StoragePermissionEntry extends LicensedActionEntry {

	public StoragePermissionEntry(Context context, PermissionHost host) {
		super(context, host);
	}

	/**
	 * Field initialisers run after the superclass constructor, so this action is built with
	 * appContext and host as that constructor left them.
	 */
	protected IActionEntry.PermissionAction storageAction = new ActionEntry.ApplyToSystemPermissionAction(
			appContext, host, this) {

		@Override
		public String[] getPermissions() {
			return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}

		@Override
		public void onBeforeStart() {
			 AnalyticsEvents.sendPermissionEvent(mContext, 0, 3);
		}

		// Only a denial of the storage permission sets the never-ask flag. Once it is set, every
		// later internalStartRequest shows a toast instead of asking.
		@Override
		public void onPermissionDenied(String name) {
			if (name != null && name.equals(
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				BaConfig.setNeverAskStoragePermission(mContext, true);
			}
		}

		// On refusal, listeners are notified first, then the deny count is incremented and read
		// back for logging.
		@Override
		public void onAfterResult() {
			if (isGranted()) {
				AnalyticsEvents.sendPermissionEvent(mContext, 1, 3);
			} else {
				StorageChangeNotifier.getInstance(mContext).notifyChanged();
				BaConfig.incrementStoragePermissionDenyTimes(mContext);
				int denyTimes = BaConfig.getStoragePermissionDenyTimes(mContext);
				if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
					DebugLog.debug("ActionEntry", "denyTimes is:" + denyTimes);
				}
				AnalyticsEvents.sendPermissionEvent(mContext, 2, 3);
			}
		}
	};

	@Override
	protected PermissionAction[] createActions() {
		return new PermissionAction[] { storageAction};
	}

	/**
	 * Sends a screen-view event each time the tutorial extras are built.
	 */
	@Override
	protected Bundle createTutorialExtras() {
		Bundle extras = new Bundle();
        extras.putString("title",
                appContext.getString(R.string.sc_permission_tutorial_title));
        extras.putString("description",
                appContext.getString(R.string.sc_permission_tutorial_desc));
        AnalyticsEvents.sendScreenViewEvent(appContext, 3,
				null, null);
		return extras;
	}

	@Override
	public void onTutorialAccepted() {
	}

	@Override
	public void onTutorialDeclined() {
	}

	@Override
	public String getTrigger() {
		return "Storage Cleanup";
	}

	@Override
	public FeatureGate getLicense() {
		return new FeatureGate(appContext, appContext.getString(R.string.feature_sc));
	}

	/**
	 * Storage listeners are notified only when a host is present, whatever the permission result.
	 */
	@Override
	protected void onRequestComplete() {
		if (DebugLog.isLoggable("ActionEntry", Log.DEBUG)) {
			DebugLog.debug("ActionEntry", "takeAction() is called,storage permission result is:"
					+storageAction.isGranted());
		}
		if (host != null) {
			StorageChangeNotifier.getInstance(appContext).notifyChanged();
		}
	}

	/**
	 * needTotorial ends true if any queued action wants the tutorial. An empty queue does nothing:
	 * it shows no tutorial, makes no request and sends no notify.
	 */
	@Override
	protected void internalStartRequest() {
		boolean needTotorial = false;
		boolean neverAsk = BaConfig.isNeverAskStoragePermission(appContext);
		if (neverAsk) {
			String toast = appContext.getString(R.string.permission_toast);
			Toast.makeText(BaseApplication.getInstance(), toast, Toast.LENGTH_SHORT).show();
			StorageChangeNotifier.getInstance(appContext).notifyChanged();
		} else {
			if (actionQueue.size() > 0) {
				for (PermissionAction action : actionQueue) {
					needTotorial = action.shouldShowTutorial() ? true : needTotorial;
				}

				if (needTotorial) {
					showTutorial();
				} else {
					requestNextPermission();
				}
			}
		}
	}
}
