package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.cleaner.app.AppManager;
import com.zenrivio.cleaner.app.AppUsageRecord;
import com.zenrivio.cleaner.app.AppUsageListener;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.storageclean.SCManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The service that keeps a list of the installed apps that are neither system
 * apps nor McAfee apps, together with their labels and usage information.<br>
 * Observers are notified whenever this list changes.<br>
 */
public class AppFileInfoService extends FilesInfoService
		implements AppUsageListener {

	private static final String LOG_TAG = "AppFileInfoService";

	public static int changeType = 1;

	private Object statusLock = new Object();

	private volatile Status status = Status.Idle;

	private List<AppEntry> appList = new ArrayList<AppEntry>();

	private Callback listener = new Callback() {

		@Override
		public void onAppsLoaded(List<AppEntry> list) {
			// Updates that arrive while the status is still Idle are dropped, so nothing is listed
			// until a load has started with updateStatus set to true.
			if (status != Status.Idle) {
				AppEntry item;
				// Each loaded entry replaces any listed entry with the same package name, so the
				// list keeps one entry per package, and the one from the latest load wins. No
				// observers are notified here; onInitialized, which always follows, does that.
				synchronized (appList) {
					for (int i = 0; i < list.size(); ++i) {
						item = list.get(i);
						if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
							DebugLog.debug(LOG_TAG, "updateData!"
									+ item.usage.pkg + ", " + item.label);
						}

						// The loop runs backward because entries are removed while it runs, so the
						// indexes still to be visited are not shifted.
						for (int j = appList.size() - 1; j >= 0; --j) {
							AppEntry curItem = appList.get(j);
							if (curItem != null && item != null
									&& curItem.usage != null
									&& item.usage != null
									&& TextUtils.equals(curItem.usage.pkg,
											item.usage.pkg)) {
								appList.remove(curItem);
							}
						}
						appList.add(item);
					}
				}
			}

		}

		@Override
		public void onPackagesRemoved(List<String> packages) {

			if (status != Status.Idle) {
				boolean changed = false;
				synchronized (appList) {
					// The loop runs backward so that removing an entry does not skip the one after
					// it.
					for (int i = appList.size() - 1; i >= 0; --i) {
						AppEntry item = appList.get(i);
						if (item.usage != null && item.usage.pkg != null
								&& packages.contains(item.usage.pkg)) {
							changed = true;
							appList.remove(item);
						}
					}
				}

				// Observers are notified only when at least one entry was removed.
				if (changed) {
					setChanged();
					notifyObservers();
				}
			}
		}

		@Override
		public void onInitializing(boolean updateStatus) {
			// With updateStatus false, as in loads started from onAdd, the status stays as it is,
			// but observers are still notified.
			if (updateStatus) {
				status = Status.Initializing;
			}
			setChanged();
			notifyObservers();
		}

		@Override
		public void onInitialized(boolean updateStatus) {

			if (updateStatus) {
				status = Status.Initilized;
			}

			setChanged();
			notifyObservers();
		}

		@Override
		public void onScanAll() {
			if (status != Status.Idle) {
				List<String> toScan = new ArrayList<String>();
				boolean changed = false;
				synchronized (appList) {
					for (int i = appList.size() - 1; i >= 0; --i) {
						AppEntry item = appList.get(i);
						if (item.usage == null) {
							continue;
						}

						String pkg = item.usage.pkg;
						if (pkg == null) {
							continue;
						}

						// An entry is dropped when the package manager no longer knows its
						// package, and that package name is collected for the update event.
						if (!isAppInstalled(context, pkg)) {
							changed = true;
							appList.remove(item);
							toScan.add(pkg);
						}
					}
				}

				// Deleted some infos;
				if (changed) {
					setChanged();
					notifyObservers();
				}

				// The update event is sent even when toScan is empty, after the plain notification
				// for the removed entries.
				UpdateEvent evt = new UpdateEvent();
				evt.type = changeType;
				evt.data = toScan;
				setChanged();
				notifyObservers(evt);
			}
		}

		@Override
		public void onPackagesScanned(List<String> packages) {
			if (status != Status.Idle) {
				boolean changed = false;
				synchronized (appList) {
					for (int i = appList.size() - 1; i >= 0; --i) {
						AppEntry item = appList.get(i);
						if (item.usage == null) {
							continue;
						}

						String pkg = item.usage.pkg;
						if (pkg == null) {
							continue;
						}

						// Installed packages are removed from the caller's own list. What is left
						// in it is the packages with no installed entry in this list. For example,
						// with packages [a, b] and only a listed and installed, the event carries
						// [b].
						if (!isAppInstalled(context, pkg)) {
							appList.remove(item);
							changed = true;
						} else {
							packages.remove(pkg);
						}
					}
				}

				if (changed) {
					setChanged();
					notifyObservers();
				}

				UpdateEvent evt = new UpdateEvent();
				evt.type = changeType;
				// The event data is the same list object that was passed to scanPackages, changed
				// in place above.
				evt.data = packages;
				setChanged();
				notifyObservers(evt);
			}
		}

	};

	/**
	 * The app information that is listed
	 */
	public static class AppEntry {
		/**
		 * The usage information that lists the usage of the app!
		 */
		public AppUsageRecord usage;
		/**
		 * The app's current label
		 */
		public String label;

		/**
		 * To check whether this entry is valid
		 * 
		 * @return a boolean data indicating whether this entry is valid
		 */
		public boolean isValid() {
			// An entry counts only when it has a non-empty label, usage information and package
			// stats. Entries that fail this are never added by LoadAppsTask.
			return !TextUtils.isEmpty(label) && (usage != null)
					&& (usage.pkgStats != null);
		}
	}

	/**
	 * The Status enumeration, used to describe the status
	 */
	public enum Status {
		/**
		 * The idle situation of the service, nothing is to do!
		 */
		Idle,
		/**
		 * The running status
		 */
		Initializing,
		/**
		 * The Initilized Situation
		 */
		Initilized
	}

	AppFileInfoService(Context context, String tag) {
		super(context, tag);
		super.priority = 1;
	}

	/**
	 * The update event that sent to the listeners!
	 * 
	 */
	public static class UpdateEvent {
		/**
		 * The type indicator of this update event
		 */
		public int type;

		/**
		 * The data that carried by this event
		 */
		public Object data;
	}

	/**
	 * To check whether the contained packagename is a mcafee application.
	 * 
	 * @param pkg
	 *            the package name of the app
	 * @return boolean
	 */
	boolean isMcafeePackage(String pkg) {
		// A null or empty name is never matched. Otherwise only the listed name prefixes match.
		if (!TextUtils.isEmpty(pkg)) {
			return pkg.startsWith("com.zenrivio") || pkg.startsWith("com.quavevex")
					|| pkg.startsWith("com.intel") ;
		} else {
			return false;
		}

	}

	/**
	 * To judge whether the app is system application.
	 * 
	 * @param info
	 *            the app info
	 * @return true:the app is system application.
	 */
	boolean isSystemApp(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * to judge whether a package belongs to a system application
	 * 
	 * @param pkg
	 *            the package name of the app
	 * @return boolean
	 */
	boolean isSystemPackage(String pkg) throws Exception {
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			throw new Exception("the packageManager is die!");
		}

		// For an unknown package this call throws rather than returning, so callers must catch the
		// exception.
		ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
		if (appInfo == null) {
			throw new Exception("the appinfo cannot be getted!" + pkg);
		}

		return isSystemApp(appInfo);
	}

	/**
	 * get all installed app's package name list<br>
	 * 
	 * @return the installed packages' name list
	 */
	private List<String> getInstalledPackageNames() {
		// This method never returns null. If the package manager is missing or the query fails,
		// the result is an empty list.
		List<String> pkgNames;
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
				DebugLog.debug(LOG_TAG, "package manager is null");
			}

			pkgNames = new ArrayList<String>();
		} else {

			pkgNames = new ArrayList<String>();

			try {
				List<ApplicationInfo> infos = pm.getInstalledApplications(0);
				ApplicationInfo info;
				if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
					DebugLog.debug(LOG_TAG,
							"the installed package size is !" + infos.size());
				}
				for (int i = 0; i < infos.size(); ++i) {
					info = infos.get(i);
					if (info != null) {
						// If one entry fails, only that package is skipped and the rest are still
						// checked.
						try {
							if (!isMcafeePackage(info.packageName)
									&& !isSystemApp(info)) {
								pkgNames.add(info.packageName);
							}
						} catch (Exception e) {
							if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
								DebugLog.debugThrowable(LOG_TAG,
										"exception happened!", e);
							}
						}
					}
				}
			} catch (Exception e) {
				if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
					DebugLog.debugThrowable(LOG_TAG, "exception happened!", e);
				}

				pkgNames = new ArrayList<String>();
			}
		}

		return pkgNames;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listener is registered before the load is posted, so installs reported while the
		// load is running are not lost.
		SCManager.getInstance(context).getAppCleaner().addListener(this);

		loadAllAppInfos(context);
	}

	@Override
	public void onStop() {
		super.onStop();

		SCManager.getInstance(context).getAppCleaner().removeListener(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Entries for apps removed while the service was stopped are dropped on restart.
		scanAllPackages();
	}

	/**
	 * Drops the entries of apps that are no longer installed and notifies the
	 * observers with those of the given packages that have no installed entry.
	 * 
	 * @param packages
	 *            the package names to check
	 */
	public void scanPackages(List<String> packages) {
		ScanTask task = new ScanTask(packages);
		task.setListener(listener);
		post(task);
	}

	/**
	 * Drops the entries of apps that are no longer installed and notifies the
	 * observers with the package names of the dropped entries.
	 */
	public void scanAllPackages() {
		// A null package list makes ScanTask call onScanAll instead of onPackagesScanned.
		ScanTask task = new ScanTask(null);
		task.setListener(listener);
		post(task);
	}

	private void loadAppInfos(Context context, List<String> packages,
			boolean changeStatus) {
		LoadAppsTask task = new LoadAppsTask(context, packages, changeStatus);
		task.setListener(listener);
		post(task);
	}

	/**
	 * the load all app infos, use this method may have huge costs.
	 * 
	 * @param context
	 *            the context
	 */
	private void loadAllAppInfos(Context context) {
		LoadAppsTask task = new LoadAppsTask(context, true);
		task.setListener(listener);
		post(task);
	}

	/**
	 * Removes the entries of the given packages in the background.
	 * 
	 * @param packages
	 *            the package names whose entries are removed
	 */
	private void removeInBackground(List<String> packages) {
		RemoveTask task = new RemoveTask(packages);
		task.setListener(listener);
		post(task);
	}

	/**
	 * to check whether this application is existed?
	 * 
	 * @param context
	 *            the context
	 * @param packageName
	 *            pkg
	 * @return boolean
	 */
	private static boolean isAppInstalled(Context context, String packageName) {
		// The result is true only if getApplicationInfo returns without throwing. An empty name or
		// a missing package manager gives false.
		boolean res = true;
		PackageManager manager = context.getPackageManager();
		try {
			if (!TextUtils.isEmpty(packageName) && manager != null) {
				manager.getApplicationInfo(packageName, 0);
			} else {
				res = false;
			}
		} catch (Exception e) {
			DebugLog.debugThrowable(LOG_TAG, "isAppExist false", e);
			res = false;
		}

		return res;
	}

	@Override
	public void onAppsAdded(List<AppUsageRecord> infos) {
		List<String> pkgs = new ArrayList<String>();

		for (AppUsageRecord info : infos) {
			try {
				// Packages the package manager cannot resolve throw here and are skipped, as are
				// system packages and packages with the listed prefixes.
				if (!isSystemPackage(info.pkg)) {
					if (!isMcafeePackage(info.pkg)) {

						pkgs.add(info.pkg);
					}
				}
			} catch (Exception e) {
				DebugLog.debugThrowable(LOG_TAG, "onAdd get pkg info failed", e);
			}
		}

		if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
			for (AppUsageRecord info : infos) {
				DebugLog.debug(LOG_TAG, "onAdd!" + info.pkg);
			}
		}

		// Only non-empty batches are loaded, and the status is left unchanged (changeStatus is
		// false).
		if (pkgs.size() > 0) {
			loadAppInfos(context, pkgs, false);
		}

	}

	/**
	 * Get all app's information that are
	 * {@link AppFileInfoService.AppEntry#isValid()} loaded in the memory
	 * 
	 * @return return the app information list
	 */
	public List<AppEntry> getAppInfos() {
		synchronized (appList) {
			// The caller gets a copy, so it can iterate without holding the lock while background
			// tasks change the list.
			return new ArrayList<AppEntry>(appList);
		}

	}

	@Override
	public void onAppsRemoved(List<String> packages) {
		if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
			for (String info : packages) {
				DebugLog.debug(LOG_TAG, "onRemove!" + info);
			}
		}

		// An empty list does nothing.
		if (packages == null || packages.size() == 0) {
			return;
		}

		List<String> pkgs = new ArrayList<String>();

		for (String info : packages) {
			try {
				if (!isMcafeePackage(info)) {
					pkgs.add(info);
				}
			} catch (Exception e) {
				DebugLog.debugThrowable(LOG_TAG, "onAdd get pkg info failed", e);
			}
		}

		if (pkgs.size() > 0) {
			removeInBackground(pkgs);
		}

	}

	/**
	 * get the status of the info
	 * 
	 * @return the status
	 */
	public Status getStatus() {
		synchronized (statusLock) {
			return status;
		}
	}

	interface Callback {
		/**
		 * To get all the loaded
		 * 
		 * @param list
		 *            the apps that is loaded into the data memory
		 */
		void onAppsLoaded(List<AppEntry> list);

		/**
		 * the init progress begins!
		 * 
		 * @param updateStatus
		 */
		void onInitializing(boolean updateStatus);

		/**
		 * the init progress ends!
		 * 
		 * @param updateStatus
		 */
		void onInitialized(boolean updateStatus);

		/**
		 * On the package removed operation!
		 * 
		 * @param packages
		 *            the package's name list
		 */
		void onPackagesRemoved(List<String> packages);

		/**
		 * to check all the listed apks
		 */
		void onScanAll();

		/**
		 * To check the installed packages that are specified by the packages!
		 * 
		 * @param packages
		 */
		void onPackagesScanned(List<String> packages);
	}

	private static class ScanTask implements Runnable {

		private List<String> packages;

		private volatile Callback listener;

		private ScanTask(List<String> packages) {
			this.packages = packages;
		}

		private void setListener(Callback listener) {
			synchronized (this) {
				this.listener = listener;
			}
		}

		@Override
		public void run() {

			Callback callback;
			synchronized (this) {
				callback = this.listener;
			}

			// Here, invoke the listener
			if (callback != null) {
				// A null list means "check every listed entry", as posted by scanAllPackages.
				if (packages == null) {
					callback.onScanAll();
				} else {
					callback.onPackagesScanned(packages);
				}
			}

		}
	}

	private class RemoveTask implements Runnable {

		private List<String> packages;

		private volatile Callback listener;

		RemoveTask(List<String> packages) {
			this.packages = packages;
		}

		private void setListener(Callback listener) {
			synchronized (this) {
				this.listener = listener;
			}
		}

		@Override
		public void run() {

			Callback callback;
			synchronized (this) {
				callback = this.listener;
			}

			// Here, invoke the listener
			if (callback != null) {
				callback.onPackagesRemoved(packages);
			}

		}
	}

	private class LoadAppsTask implements Runnable {

		private Context context;

		private List<String> packages;

		private volatile Callback listener;

		/**
		 * When this is false, the load only adds or replaces entries and leaves the service status
		 * alone.
		 */
		private boolean updateStatus = true;

		List<AppEntry> results;

		LoadAppsTask(Context context, List<String> packages,
				boolean updateStatus) {
			this.context = context;
			this.packages = packages;
			this.updateStatus = updateStatus;
		}

		LoadAppsTask(Context context, boolean updateStatus) {
			this.context = context;
			this.packages = null;
			this.updateStatus = updateStatus;
		}

		private void setListener(Callback listener) {
			synchronized (this) {
				this.listener = listener;
			}
		}

		private Callback getListener() {
			synchronized (this) {
				return this.listener;
			}
		}

		@Override
		public void run() {
			Callback callback = getListener();

			if (callback != null) {
				callback.onInitializing(updateStatus);
			}

			try {
				List<AppUsageRecord> apInfos;
				PackageManager pm = context.getPackageManager();

				results = new ArrayList<AppEntry>();

				AppUsageRecord info;

				SCManager manager = SCManager.getInstance(context);

				AppManager mgr = manager.getAppCleaner();

				// With no package list given, all installed packages are loaded, except system
				// packages and those with the listed prefixes.
				if (packages == null) {
					packages = getInstalledPackageNames();
				}
				apInfos = mgr.getInstalledAppUsage(packages);

				if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {

					if (apInfos != null) {
						DebugLog.debug(LOG_TAG,
								"the ap infos is " + apInfos.size());
					} else {
						DebugLog.debug(LOG_TAG, "the ap infos is " + apInfos);
					}
				}

				if (apInfos != null) {
					for (int i = 0; i < apInfos.size(); i++) {
						info = apInfos.get(i);
						if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
							DebugLog.debug(LOG_TAG, "the ap usage info is "
									+ info);
						}

						if (info != null) {
							AppEntry entry = new AppEntry();
							entry.usage = info;
							if (info.pkgInfo != null) {

								try {
									if (info.pkgInfo.applicationInfo != null) {
										CharSequence label = info.pkgInfo.applicationInfo
												.loadLabel(pm);
										if (label != null) {
											entry.label = label.toString();
										}
									}
								} catch (Exception e) {
									if (DebugLog.isLoggable(LOG_TAG,
											Log.DEBUG)) {
										DebugLog.debugThrowable(LOG_TAG,
												"exception happended when get app info!"
														+ info.pkgInfo.packageName,
												e);
									}

								}
							}

							// Entries whose app was removed while the usage data was being
							// gathered are dropped here.
							if (entry.isValid()
									&& isAppInstalled(context, info.pkg)) {
								results.add(entry);
							}
						}

					}
				}

			} catch (Exception e) {

				if (DebugLog.isLoggable(LOG_TAG, Log.DEBUG)) {
					DebugLog.debugThrowable(LOG_TAG, "exception happended!", e);
				}

			} finally {
				// Callbacks run even after an exception, so whatever was collected is still merged
				// into the list and onInitialized always follows onInitializing.
				if (callback != null) {
					callback.onAppsLoaded(results);
					callback.onInitialized(updateStatus);
				}
			}
		}

	}

}
