/*
 * Drives a storage-clean page: it turns a file scanner's per-category results into list groups,
 * lets the user select files or whole categories, and hands the selection to the scanner as one
 * clean task. The scanner and the file-info service call back into update and fileInfoObserver,
 * which post work that ends in refreshCategories. That method rebuilds categoryGroups, merges
 * internal and external app cache into one group, and updates the size ring, the summaries and the
 * delete button. The list adapters read and write the same CategoryGroup and FileItem flags, and
 * cleanSelected gathers the checked data into a map keyed by category. onAttach must run before
 * the first resume, because it sets the context and builds the initial groups, and a static count
 * shared by all instances decides when the scanner is stopped.
 */
package com.zenrivio.sc.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenrivio.app.BaseApplication;
import com.zenrivio.app.ThemedAlertDialog;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.cleaner.image.ImageLoadUtils;
import com.zenrivio.cleaner.image.appscan.PathExclusionRules;
import com.zenrivio.cleaner.storage.StorageStats;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.storage.R;
import com.zenrivio.storageclean.SCManager;
import com.zenrivio.sc.anim.AnimationListenerAdapter;
import com.zenrivio.storageclean.StorageCleanManager.CleanSession;
import com.zenrivio.sc.fileinfo.AllFilesInfoService;
import com.zenrivio.sc.fileinfo.FileInfoServiceManager;
import com.zenrivio.sc.fileinfo.FileInfoTypes.AppInfo;
import com.zenrivio.sc.fileinfo.FileInfoTypes.CategoriesEvent;
import com.zenrivio.sc.fileinfo.FileInfoTypes.CategoryInfo;
import com.zenrivio.sc.fileinfo.FileInfoTypes.FileInfoEvent;
import com.zenrivio.sc.fileinfo.FileInfoTypes.TaskEvent;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.sc.utils.StorageHelper;
import com.zenrivio.sc.widget.ProgressRing;
import com.zenrivio.utils.AppIconLoader;
import com.zenrivio.utils.MenuUtils;
import com.zenrivio.utils.SystemUtils;
import com.ixsarix.utils.AppLabelUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class SCFileScanBaseFragment extends SCPageItemFragment implements
		SCPageItemFragment.OnActionClickListener, Observer {
	private static final String TAG = "SCFileScanBaseFragment";
	/**
	 * Dialog id passed to showDialog and checked in createDialog; no other id produces a dialog
	 * here.
	 */
	private static final int DELETE_DIALOG = 1;
	/**
	 * Per-category state kept in ItemGroup.data; there is one for each listed category and, for
	 * top.appjunk results, one for each package.
	 */
	public class CategoryGroup {
		/**
		 * Key matched by findGroup and removeGroup; for groups made by createPackageGroup it is
		 * the package name itself.
		 */
		String categoryKey;
		/**
		 * Set only on package groups built from top.appjunk; a non-empty value makes cleanSelected
		 * pool the group's files under top.appjunk and makes bindGroupView load that package's
		 * icon.
		 */
		String groupPackageName;
		int iconResId;
		/**
		 * Used instead of iconResId only for app-photo entries on the images tab.
		 */
		Drawable icon;
		boolean checked;
		String label;
		long totalSize;
		/**
		 * For non-expandable groups, the list of FileEntry objects cleaned when the group is
		 * checked; expandable groups keep their files as FileItem children instead and leave this
		 * null.
		 */
		Object items;
		/**
		 * Copied from the scanner's isCleanable() in refreshCategories; any group with it set
		 * disables the delete button and blocks list clicks.
		 */
		public boolean scanning;
		public boolean cleaning;
		/**
		 * Shown only by the photo, app-photo and trash rows, and only when above zero.
		 */
		public int itemCount;
	}

	/**
	 * One child row of an expandable group, together with the file entries that cleaning the row
	 * removes.
	 */
	private class FileItem {
		String displayName;
		/**
		 * Fallback icon, used when packageName is null.
		 */
		int iconResId;
		/**
		 * Image file decoded for the row icon; only uninstalled-app rows set it.
		 */
		String iconPath;
		String fileName;
		String packageName;
		/**
		 * Row check state read by sumCheckedSize, countSelectedItems and cleanSelected.
		 */
		boolean selected;
		/**
		 * For uninstalled-app rows this is a synthetic entry holding the summed size and a
		 * newline-joined path list rather than a real file.
		 */
		StorageStats.FileEntry primaryFile;
		/**
		 * Set by mergeAppCacheGroups to the internal cache entry of the same package, so the row
		 * covers both locations.
		 */
		StorageStats.FileEntry secondaryFile; // optional for external/internal cache
		/**
		 * Real file entries behind an uninstalled-app row; when non-null, cleaning uses this list
		 * instead of primaryFile.
		 */
		ArrayList<StorageStats.FileEntry> relatedFiles;
	}
	/**
	 * True between the clean-start and clean-end events of this fragment's own task, which keeps
	 * the delete button off.
	 */
	private boolean mCleaningInProgress = false;
	/**
	 * Obtained lazily by ensureFileInfoService and observed through fileInfoObserver.
	 */
	private FileInfoServiceManager mFileInfoService;
	/**
	 * Scanner looked up by serviceName; this fragment observes it through update.
	 */
	private AllFilesInfoService mFileScanner;
	
	/**
	 * Last seen scanning state; refreshCategories acts only when it flips, showing the scan ring
	 * on entry and merging app caches and closing the ring on exit.
	 */
	private boolean mSelectionActive = false;
	/**
	 * Category and row chosen by the last child click or long press; the delete dialog and its
	 * direct-clean handler read both.
	 */
	private String mSelectedCategoryKey = null;
	private FileItem mSelectedItem = null;
	/**
	 * Categories this page lists, in display order; scanner events for any other category are
	 * ignored.
	 */
	protected List<String> mCategoryKeys = new ArrayList<String>();

	/**
	 * Set when the delete dialog sends the user to app settings; onResume then rechecks that
	 * package's cache once and clears the flag.
	 */
	private boolean mPendingRecan = false;
	private String mPendingAppPackage;

	/**
	 * Checked after the scan ring fades out; when true the coach dialog is shown and
	 * onCoachDialogShown is called.
	 */
	protected abstract boolean shouldShowCoachDialog();
	protected abstract void onCoachDialogShown();

	/**
	 * Opens the system app-details screen for the row's package so its cache can be cleared there.
	 * It returns early for a row without a package and when the app holds DELETE_CACHE_FILES.
	 * Below Gingerbread the intent gets no action or data. The package is stored before
	 * startActivity so the next onResume can recheck it; a launch failure is only logged.
	 */
	private void openAppDetails(FileItem item) {
		if (TextUtils.isEmpty(item.packageName))
			return;

		if (SystemUtils.hasPermission(appContext,
				"android.permission.DELETE_CACHE_FILES"))
			return;

		try {
			Intent intent = new Intent();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", item.packageName, null));
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			mPendingAppPackage = item.packageName;
			appContext.startActivity(intent);
		} catch (Exception e) {
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debugThrowable(TAG, "forceStopApp", e);
			}
		}
	}

	/**
	 * Builds the dialog requested by showDialog; only DELETE_DIALOG with a chosen row yields one,
	 * anything else returns null. The dialog cannot be cancelled by touch and uses the themed
	 * back-key listener, so only its own buttons close it.
	 */
	@Override
	protected Dialog createDialog(int id) {
		Dialog dialog = null;

		if (DELETE_DIALOG == id && mSelectedItem != null) {
			dialog = createDeleteDialog();
		}

		if (dialog != null) {
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(ThemedAlertDialog.BACK_KEY_LISTENER);
		}

		return dialog;
	}

	/**
	 * Subclass supplies the help dialog; a null return means nothing is shown, both from the coach
	 * icon and after a scan.
	 */
	public abstract Dialog createCoachDialog(Activity activity);

	/**
	 * Builds the confirmation for mSelectedItem from a custom layout; returns null without an
	 * activity or a selected row. The row is captured in a final local so the button handlers act
	 * on the row chosen when the dialog was built, even if another row is clicked later.
	 */
	private Dialog createDeleteDialog() {
		Dialog dialog = null;
		Activity activity = getActivity();

		if (mSelectedItem != null && activity != null) {
			final FileItem item = mSelectedItem;
			ThemedAlertDialog.AlertDialogBuilder builder = new ThemedAlertDialog.AlertDialogBuilder(activity);
			builder.setTitle(activity.getString(R.string.sc_file_details_dialog_title));
			LayoutInflater inflater = LayoutInflater.from(activity);
			View contentView = inflater.inflate(R.layout.sc_file_delete_confirmation, null);
			builder.setView(contentView);
			// bind all the controls/buttons in the custom view
			TextView textView = (TextView) contentView.findViewById(R.id.flat_btn_cancel);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DELETE_DIALOG);
				}
			});

			textView = (TextView) contentView.findViewById(R.id.flat_btn_delete);

			// if under data directory, then clear app cache
			if (item.secondaryFile != null ||
				isInternalFile(item.primaryFile)) {
				// These rows are not deleted here: the button closes the dialog, opens app
				// settings and flags a recheck for onResume.
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog(DELETE_DIALOG);
						openAppDetails(item);
						mPendingRecan = true;
					}
				});
			} else {
				// external cache can be removed directly
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog(DELETE_DIALOG);
						// Builds a one-key clean map under the row's category: an uninstalled-app
						// row contributes all of relatedFiles, any other row just primaryFile. A
						// merged app-cache row never reaches this handler, because its
						// secondaryFile sends it down the settings branch.
						HashMap<String, List<StorageStats.FileEntry>> filesToClean = new HashMap<String, List<StorageStats.FileEntry>>();
						List<StorageStats.FileEntry> files = new ArrayList<StorageStats.FileEntry>();
						if (item.relatedFiles != null) {
							files.addAll(item.relatedFiles);
						} else {
							files.add(item.primaryFile);
						}
						filesToClean.put(mSelectedCategoryKey, files);
						// The saved amount covers the files that are queued for cleaning here.
						mStorageSave = sumCategorySize(filesToClean, mSelectedCategoryKey);
						DebugLog.debug("storageSize", "mStorageSave="
								+ mStorageSave);
						// startCleanTask ignores this request while an earlier clean of this
						// fragment is still pending.
						startCleanTask(filesToClean);
					}
				});
			}

			textView = (TextView) contentView.findViewById(R.id.name);
			textView.setText(item.displayName);
			textView = (TextView) contentView.findViewById(R.id.size);
			// Example: an external part of 300 KB plus an internal part of 200 KB is shown as 500
			// KB, with both paths on separate lines below.
			long totalSize = item.secondaryFile != null ?
					item.primaryFile.size + item.secondaryFile.size :
						item.primaryFile.size;
			textView.setText(String.valueOf(SizeFormatter.formatSize(
					appContext, totalSize, 1)));
			textView = (TextView) contentView.findViewById(R.id.location);
			if (item.secondaryFile != null) {
				textView.setText(item.primaryFile.path + "\n" + item.secondaryFile.path);
			} else {
				textView.setText(item.primaryFile.path);
			}
			// create dialog
			dialog = builder.create();
		}

		return dialog;
	}

	/**
	 * Treats a file as internal when its path starts with the data directory's path; a null entry
	 * gives false. Example: if the data directory is /data, /data/data/pkg/cache is internal and
	 * /sdcard/Android/data/pkg/cache is external.
	 */
	private boolean isInternalFile(StorageStats.FileEntry file) {
		if (file != null) {
			final String internalPath = Environment.getDataDirectory()
					.getAbsolutePath();
			return file.path.startsWith(internalPath);
		}
		return false;
	}

	/**
	 * Groups in display order; built in onAttach, edited in place by refreshCategories,
	 * mergeAppCacheGroups and removeSmallCacheApp, then pushed to the list with updateItems.
	 */
	private List<SCPageItemFragment.ItemGroup> categoryGroups;

	/**
	 * Returns the app-cache adapter, which adds delete-dialog behaviour for app-cache rows on top
	 * of JunkListAdapter.
	 */
	@Override
	protected SCPageItemFragment.GroupedListAdapter createAdapter() {
		return new AppCacheListAdapter(appContext);
	}

	/**
	 * Action 0 is the primary delete button that updateDeleteButton wires to this listener.
	 */
	@Override
	public void onActionClick(int action) {
		if (action == 0) {
			cleanSelected();
		}
	}

	/**
	 * Collects what the user picked and starts one clean task. Expandable groups contribute their
	 * selected children; non-expandable groups contribute their items list when checked. App-cache
	 * files are split by location, package groups are pooled under top.appjunk, and every other
	 * group keeps its own key. Afterwards the files of one fixed package key, if any, are summed
	 * for a separate analytics event.
	 */
	private void cleanSelected() {
		if (categoryGroups != null && categoryGroups.size() > 0) {
			HashMap<String, List<StorageStats.FileEntry>> filesToClean = new HashMap<String, List<StorageStats.FileEntry>>();
			HashMap<String, List<StorageStats.FileEntry>> whatsAppFilesToClean = new HashMap<String, List<StorageStats.FileEntry>>();

			for (SCPageItemFragment.ItemGroup entry : categoryGroups) {
				CategoryGroup category = (CategoryGroup) entry.data;
				if (entry.expandable) {
					ArrayList<StorageStats.FileEntry> files = new ArrayList<StorageStats.FileEntry>();
					List<Object> children = entry.children;
					if (children != null) {
						for (Object data : children) {
							FileItem item = (FileItem) data;
							if (item.selected) {
								if (item.relatedFiles != null) { // this is uninstalled apps.
									files.addAll(item.relatedFiles);
									// Clearing primaryFile drops the row from sumCheckedSize,
									// which skips children without a primary file.
									item.primaryFile = null;
								} else {
									files.add(item.primaryFile);
									if (item.secondaryFile != null) {
										// A merged app-cache row cleans both its external and its
										// internal entry.
										files.add(item.secondaryFile);
									}
								}
							}
						}
					}

					if (files.size() > 0) {
						if (isAppCacheCategory(category)) {
							// app caches are divided into internal/external
							splitAppCacheByType(filesToClean, files);
						} else {
							filesToClean.put(category.categoryKey, files);
						}
					}
				} else {
					if (category.checked && category.items != null) {
						ArrayList<StorageStats.FileEntry> files = (ArrayList<StorageStats.FileEntry>) category.items;
						if (isAppCacheCategory(category)) {
							// app caches are divided into internal/external
							splitAppCacheByType(filesToClean, files);
						} else {
							if (!TextUtils.isEmpty(category.groupPackageName)) {
								ArrayList<StorageStats.FileEntry> appJunkFileList = (ArrayList<StorageStats.FileEntry>) filesToClean.get("top.appjunk");
								if (appJunkFileList == null) {
									// A copy of the group's list is stored as the map value; files
									// from later packages are appended into that copy.
									filesToClean.put("top.appjunk", new ArrayList<StorageStats.FileEntry>(files));
								} else {
									appJunkFileList.addAll(files);
								}
								
								// The same list is also kept per package for the analytics step
								// below.
								whatsAppFilesToClean.put(category.groupPackageName, files);
							} else {
								filesToClean.put(category.categoryKey, files);
							}
						}
					}
				}
			}
			// Subclasses can override cleanFiles; the base version goes straight to
			// startCleanTask.
			cleanFiles(filesToClean);
			
			List<StorageStats.FileEntry> whatsAppFiles = whatsAppFilesToClean.get("com.whatsapp");
			// Sums that package's file sizes; the event is sent only when the sum is above zero.
			int totalSize = 0;
			if (whatsAppFiles != null && whatsAppFiles.size() > 0) {
				for (StorageStats.FileEntry temp : whatsAppFiles) {
					totalSize += temp.size;
				}
				if (totalSize > 0)
				AnalyticsEvents.sendStorageCleanEvent(
						getActivity(),
						7,
						getString(R.string.ga_event_label_clean_whats_app_cache),
						totalSize, null);
				
			}
		}
	}

	/**
	 * Matches only the merged key; the separate int and ext app-cache groups are treated as
	 * ordinary categories by cleanSelected.
	 */
	private boolean isAppCacheCategory(CategoryGroup category) {
		return category.categoryKey.equals("all.appcache");
	}

	/**
	 * Puts internal files under int.appcache and the rest under ext.appcache. Both keys are
	 * written even when one list is empty, which replaces any earlier lists under those keys and
	 * makes trackCleanEvent's containsKey test on ext.appcache succeed whenever app cache was
	 * selected.
	 */
	private void splitAppCacheByType(
			HashMap<String, List<StorageStats.FileEntry>> filesToClean,
			ArrayList<StorageStats.FileEntry> files) {
		List<StorageStats.FileEntry> int_files = new ArrayList<StorageStats.FileEntry>();
		List<StorageStats.FileEntry> ext_files = new ArrayList<StorageStats.FileEntry>();
		for (StorageStats.FileEntry file : files) {
			if (isInternalFile(file)) {
				int_files.add(file);
			} else {
				ext_files.add(file);
			}
		}
		filesToClean.put("int.appcache", int_files);
		filesToClean.put("ext.appcache", ext_files);
	}

	/**
	 * Hook between the collected selection and the clean task.
	 */
	protected void cleanFiles(Map<String, List<StorageStats.FileEntry>> filesToClean) {
		startCleanTask(filesToClean);
	}

	/**
	 * Chooses the trigger label for analytics: the notification label when the hosting activity's
	 * intent carries extra_notification set to true, otherwise the application label.
	 */
	private void sendCleanTrackingEvent(
			Map<String, List<StorageStats.FileEntry>> filesToClean) {
		boolean isStartByNotification = false;
		Activity activity = getActivity();
		if (activity != null) {
			String approach = activity.getString(R.string.ga_trigger_application);
			if (activity.getIntent() != null
					&& activity.getIntent().getBooleanExtra(
							"extra_notification", false)) {
				isStartByNotification = true;
			}
			if (isStartByNotification) {
				approach = activity.getString(R.string.ga_trigger_notification_storage);
			}
			trackCleanEvent(activity, approach, filesToClean);
		}
	}

	/**
	 * Returns early for a null activity or an empty map, and a map with none of the five keys
	 * tested below also sends nothing. The value sent is the summed size for the matched key only,
	 * not for the whole map.
	 */
	public static void trackCleanEvent(Activity activity, String approach,
			Map<String, List<StorageStats.FileEntry>> filesToClean) {
		if (activity == null || filesToClean.size() == 0)
			return;

		// only the first matching option is tracked
		if (filesToClean.containsKey("ext.appcache")) {
			AnalyticsEvents.sendStorageCleanEvent(activity, 0,
					activity.getResources().getString(
							R.string.ga_event_label_clean_junk_option_app_temp),
					sumCategorySize(filesToClean, "ext.appcache"), null);
		} else if (filesToClean.containsKey("ext.thumbnail")) {
			AnalyticsEvents.sendStorageCleanEvent(activity, 0,
					activity.getResources().getString(
							R.string.ga_event_label_clean_junk_option_thumbnails),
					sumCategorySize(filesToClean, "ext.thumbnail"), null);
		} else if (filesToClean.containsKey("ext.apk")) {
			AnalyticsEvents.sendStorageCleanEvent(activity, 0,
					activity.getResources().getString(
							R.string.ga_event_label_clean_junk_option_old_installers),
					sumCategorySize(filesToClean, "ext.apk"), null);
		} else if (filesToClean.containsKey("ext.sysdownload")) {
			AnalyticsEvents.sendStorageCleanEvent(activity, 2,
					activity.getResources().getString(
							R.string.ga_event_label_clean_file_option_downloads),
					sumCategorySize(filesToClean, "ext.sysdownload"), null);
		} else if (filesToClean.containsKey("ext.bigfile")) {
			AnalyticsEvents.sendStorageCleanEvent(activity, 2,
					activity.getResources().getString(
							R.string.ga_event_label_clean_file_option_large_files),
					sumCategorySize(filesToClean, "ext.bigfile"), null);
		}
	}

	/**
	 * Adds up the sizes under one key; a missing key or a null or empty list gives 0. Example:
	 * entries of 1000 and 2500 bytes give 3500.
	 */
	private static final int sumCategorySize(
			Map<String, List<StorageStats.FileEntry>> filesToClean, String category) {
		int totalSize = 0;
		if (filesToClean.containsKey(category)) {
			List<StorageStats.FileEntry> files = filesToClean.get(category);
			if (files != null && files.size() > 0) {
				for (StorageStats.FileEntry file : files) {
					totalSize += file.size;
				}
			}
		}
		return totalSize;
	}

	/**
	 * Disables the delete button while any group scans or cleans or while this fragment's own
	 * clean task runs.
	 */
	void refreshActionButton() {
		boolean disabled = isScanning() || isCleaning()
				|| mCleaningInProgress;
		updateDeleteButton(disabled);
	}

	/**
	 * The button keeps its label in both states; a null listener is what makes it inactive. With
	 * nothing selected it stays inactive even when not disabled. Returns early before onAttach has
	 * set appContext.
	 */
	void updateDeleteButton(boolean disabled) {
		if (appContext == null)
			return;

		final String label = appContext.getString(R.string.sc_delete);
		if (disabled || countSelectedItems() <= 0) {
			setPrimaryButton((CharSequence) label, (SCPageItemFragment.OnActionClickListener) null);
		} else {
			setPrimaryButton(label, this);
		}
	}

	/**
	 * True when any group is marked scanning; list clicks, the delete button and the group row
	 * layout depend on it.
	 */
	private boolean isScanning() {
		if (categoryGroups != null) {
			for (SCPageItemFragment.ItemGroup entry : categoryGroups) {
				CategoryGroup category = (CategoryGroup) entry.data;
				if (category.scanning) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when any group is marked cleaning; used with isScanning to lock the page.
	 */
	private boolean isCleaning() {
		if (categoryGroups != null) {
			for (SCPageItemFragment.ItemGroup entry : categoryGroups) {
				CategoryGroup category = (CategoryGroup) entry.data;
				if (category.cleaning) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Counts a checked non-expandable group as one and each selected child of an expandable group
	 * as one. Example: a checked thumbnail group plus two selected APK rows gives 3.
	 */
	private int countSelectedItems() {
		int count = 0;
		if (categoryGroups != null) {
			for (SCPageItemFragment.ItemGroup entry : categoryGroups) {
				CategoryGroup category = (CategoryGroup) entry.data;
				if (!entry.expandable) {
					if (category.checked) {
						count += 1;
					}
				} else {
					List<Object> children = entry.children;
					for (int i = 0; i < children.size(); i++) {
						FileItem item = (FileItem) entry.getChildAt(i);
						if (item.selected)
							count += 1;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Builds one group per key in mCategoryKeys order; keys createGroup does not know are skipped
	 * because it returns null for them.
	 */
	private List<SCPageItemFragment.ItemGroup> createGroups() {
		ArrayList<SCPageItemFragment.ItemGroup> groups = new ArrayList<SCPageItemFragment.ItemGroup>();
		String category;
		for (int i = 0; i < mCategoryKeys.size(); i++) {
			category = mCategoryKeys.get(i);
			addGroup(category, groups);
		}
		return groups;
	}

	private void addGroup(String category,
			List<SCPageItemFragment.ItemGroup> groups) {
		SCPageItemFragment.ItemGroup group = createGroup(category);
		if (group != null) {
			groups.add(group);
		}
	}

	/**
	 * Maps a category key to its initial group: whether it expands into file rows, its label, icon
	 * and default check state. App-cache keys and ad junk start checked, thumbnails follow the
	 * saved preference, and the rest start unchecked. Returns null for an unknown key.
	 */
	private SCPageItemFragment.ItemGroup createGroup(String category) {
		SCPageItemFragment.ItemGroup group = new SCPageItemFragment.ItemGroup();

		// Compared with tabName so that package keys become app-photo entries only on the images
		// tab.
		String tabNameImage = getString(R.string.sc_space_indicator_tab_name_images);
		CategoryGroup cg = new CategoryGroup();
		if ("ext.apk".equals(category)) {
			group.expandable = true;
			cg.label = appContext.getString(R.string.sc_category_useless_apks);

			cg.iconResId = R.drawable.icon_apk;
			cg.checked = false;
		} else if ("ext.thumbnail".equals(category)) {
			group.expandable = false;
			cg.label = appContext.getString(R.string.sc_category_thumnail);
			cg.iconResId = R.drawable.icon_thumbnail;
			cg.checked = StorageHelper
					.isThumbnailCategoryChecked(appContext);
		} else if ("ext.appcache".equals(category)) {
			group.expandable = false;
			cg.label = appContext.getString(R.string.sc_category_app_cache);
			cg.iconResId = R.drawable.icon_appcache;
			cg.checked = true;
		} else if ("int.appcache".equals(category)) {
			group.expandable = false;
			cg.label = appContext.getString(R.string.sc_category_app_cache);
			cg.iconResId = R.drawable.icon_appcache;
			cg.checked = true;
		} else if ("top.appjunk".equals(category)) {
			group.expandable = false;
			cg.label = appContext.getString(R.string.sc_category_app_cache);
			cg.iconResId = R.drawable.icon_appcache;
			cg.checked = true;
		} else if ("uninstalled.app.files".equals(category)) {
			group.expandable = true;
			cg.label = appContext.getString(R.string.sc_category_uninstalled_app_files);
			cg.iconResId = R.drawable.icon_appcache;
			cg.checked = false;
		} else if ("all.appcache".equals(category)) {
			group.expandable = false;
			cg.label = appContext.getString(R.string.sc_category_app_cache);
			cg.iconResId = R.drawable.icon_appcache;
			cg.checked = true;
		} else if ("ext.bigfile".equals(category)) {
			group.expandable = true;
			// The label embeds the current big-file threshold from settings.
			int threshold = StorageSettings.getBigFileThreshold(appContext);
			cg.label = appContext.getString(R.string.sc_category_big_file,
					threshold);
			cg.iconResId = R.drawable.icon_bigfile;
			cg.checked = false;
		} else if ("ext.sysdownload".equals(category)) {
			group.expandable = true;
			cg.label = appContext.getString(R.string.sc_category_download_files);
			cg.iconResId = R.drawable.icon_download;
			cg.checked = false;
		} else if ("ext.adjunk".equals(category)) {
			group.expandable = false;
			cg.label = appContext.getString(R.string.sc_category_ad_junk);
			cg.iconResId = R.drawable.ic_ads_cache;
			cg.checked = true;
		} else if ("ext.similarphoto".equals(category)) {
			group.expandable = false;
			cg.label = appContext.getString(R.string.sc_category_similar_photos_entry);
			cg.iconResId = R.drawable.ic_similar_photos_entry;
			cg.checked = false;
			// A starting total of 1 lets these entries pass the totalSize > 0 tests in
			// sumTotalSize and bindCompactGroupView until a scan result overwrites it.
			cg.totalSize = 1;
		} else if ("ext.blurryphoto".equals(category)) {
			group.expandable = false;
			cg.label = appContext.getString(R.string.sc_category_blurry_photos);
			cg.iconResId = R.drawable.ic_blurry_photos_entry;
			cg.checked = false;
			cg.totalSize = 1;
		} else if (tabNameImage.equals(tabName) &&
				PathExclusionRules.getInstance().isSupportedPackage(category)) {
			group.expandable = false;
			String appLabel = AppLabelUtils.getAppLabel(appContext, category);
			cg.label = appContext.getString(R.string.sc_category_app_photos_entry, appLabel);
			cg.icon = AppIconLoader.getAppIcon(appContext, category);
			cg.checked = false;
			cg.totalSize = 1;
		} else if ("ext.trashcan".equals(category)) {
			group.expandable = false;
			cg.label = appContext.getString(R.string.sc_category_recovery);
			cg.iconResId = R.drawable.ic_recovery;
			cg.checked = false;
			cg.totalSize = 1;
		} else {
			return null;
		}

		// Every group starts collapsed and idle; refreshCategories later sets its real scan state.
		group.expanded = false;
		cg.scanning = false;
		cg.cleaning = false;

		cg.categoryKey = category;
		group.data = cg;
		return group;
	}

	/**
	 * Builds a non-expandable, unchecked group for one package's cached files, keyed and later
	 * found by the package name. If the label lookup fails the exception is logged and the label
	 * stays null.
	 */
	private SCPageItemFragment.ItemGroup createPackageGroup(String category) {
		SCPageItemFragment.ItemGroup group = new SCPageItemFragment.ItemGroup();

		CategoryGroup cg = new CategoryGroup();

		group.expandable = false;
		PackageManager pm = getContext().getPackageManager();
		try {
			cg.label = pm.getApplicationLabel(
						pm.getApplicationInfo(category, 0)).toString();
		} catch (Exception e) {
			DebugLog.errorThrowable(TAG, "exception ", e);
		}
		cg.iconResId = R.drawable.icon_apk;
		cg.checked = false;

		group.expanded = false;
		cg.scanning = false;
		cg.cleaning = false;

		cg.categoryKey = category;
		group.data = cg;
		return group;
	}

	/**
	 * Builds a fresh group that is not added to categoryGroups and fills it from the scanner's
	 * current result for the key. Rows or items are filled only when the category is neither
	 * scanning nor cleaning; otherwise only the total is copied. Feeds mergeAppCacheGroups with
	 * the two app-cache halves.
	 */
	private SCPageItemFragment.ItemGroup buildGroupFromScan(String categoryKey) {
		SCPageItemFragment.ItemGroup group = createGroup(categoryKey);
		CategoryInfo info = mFileScanner.getCategory(categoryKey);
		if (info != null) {
			CategoryGroup cg = (CategoryGroup) group.data;

			boolean scanning = info.isCleanable();
			boolean cleaning = info.isCategoryInUse();
			long totalSize = info.id.totalSize;

			cg.totalSize = totalSize;

			group.children.clear();
			cg.items = null;

			if (!scanning && !cleaning) {
				if (group.expandable) {
					if (info.files != null) {
						for (StorageStats.FileEntry file : info.files) {
							// Entries of zero size get no row.
							if (file.size > 0) {
								FileItem item = new FileItem();
								fillPathItem(true, file.path, item);
								item.selected = cg.checked;
								item.primaryFile = file;
								group.addChild(item);
							}
						}
					}
				} else {
					cg.items = info.files;
				}
			}
		}

		return group;
	}

	/**
	 * Reads the installed app's label; returns null for an empty name or when the lookup fails,
	 * since any Throwable is swallowed. A label beginning with com. counts as no label and becomes
	 * an empty string, which makes bindChildView fall back to the file name.
	 */
	private String getAppLabel(String packageName) {
		String label = null;
		if (TextUtils.isEmpty(packageName)) {
			return label;
		}
		try {
			PackageManager pm = appContext.getPackageManager();
			if (pm != null) {
				PackageInfo info = pm.getPackageInfo(packageName, 0);
				if (info != null && info.applicationInfo != null) {
					CharSequence cs = info.applicationInfo.loadLabel(pm);
					if (cs != null && cs.toString().startsWith("com.")) {
						label = "";
					} else {
						label = cs.toString();
					}
				}
			}
		} catch (Throwable e) {
		}
		return label;
	}

	/**
	 * Shows either the nothing-to-delete text or the reclaimable size as a share of mStorageUnit,
	 * and moves the used-space indicator to that size. Multi-line because these messages can wrap.
	 */
	protected void showFreedSummary(long size) {
		TextView msgTextView = freeUpSpaceSummary;
		msgTextView.setSingleLine(false);
		if (size <= 0) {
			msgTextView.setText(appContext.getString(R.string.sc_space_indicator_no_files_to_delete, tabName));
		} else {
			msgTextView.setText(
					appContext.getString(
							R.string.sc_space_indicator_free_up_summary,
							SizeFormatter.toPercent(size, mStorageUnit),
							formatSize(appContext, size),
							tabName));
			setUsedSpace(appContext, size); // make the indicator dynamic
		}

	}

	/**
	 * Shows the path the scanner last reached, on one line, or a generic scanning text when no
	 * path is known.
	 */
	private void showScanningSummary(StorageStats.FileEntry item) {
		TextView msgTextView = freeUpSpaceSummary;

		msgTextView.setSingleLine(true);
		if (item != null && !TextUtils.isEmpty(item.path)) {
			msgTextView.setText(item.path);
		} else {
			msgTextView.setSingleLine(true);
			msgTextView.setText(appContext.getString(
					R.string.sc_space_indicator_scaning_summary));
		}
	}

	/**
	 * Shows the selected size with one decimal; the view is hidden at zero or below, and nothing
	 * happens when the view is absent.
	 */
	private void showSelectedSize(long size) {
		if (selectedSpaceSummary == null) {
			return;
		}
		String size_string = getResources().getString(
				R.string.sc_space_indicator_selected_summary,
				SizeFormatter.formatSize(getActivity(), size, 1));
		selectedSpaceSummary.setText(size_string);
		selectedSpaceSummary.setVisibility((size <= 0) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Adds each group's positive total; null groups, null data and non-positive totals are
	 * skipped.
	 */
	private static long sumTotalSize(List<SCPageItemFragment.ItemGroup> groups) {
		long totalSize = 0;
		if (groups != null && groups.size() > 0) {
			for (SCPageItemFragment.ItemGroup entry : groups) {
				if (entry != null) {
					CategoryGroup category = (CategoryGroup) entry.data;
					if (category != null && category.totalSize > 0) {
						totalSize += category.totalSize;
					}
				}
			}
		}
		return totalSize;
	}

	/**
	 * A group without children adds its whole total when checked; a group with children adds each
	 * selected child's primaryFile size instead. Groups whose total is not positive add nothing.
	 * Example: two selected rows of 4 MB and 1 MB in a 9 MB group add 5 MB.
	 */
	private static long sumCheckedSize(List<SCPageItemFragment.ItemGroup> groups) {
		long totalSize = 0;
		if (groups != null && groups.size() > 0) {
			for (SCPageItemFragment.ItemGroup entry : groups) {
				if (entry != null) {
					CategoryGroup category = (CategoryGroup) entry.data;
					if (category != null && category.totalSize > 0) {
						if (entry.children == null || entry.children.size() == 0) {
							if (category.checked) {
								totalSize += category.totalSize;
							}
						} else {
							for (Object data : entry.children) {
								FileItem file = (FileItem) data;
								if (file.selected && file.primaryFile != null) {
									totalSize += file.primaryFile.size;
								}
							}
						}
					}
				}
			}
		}
		return totalSize;
	}

	/**
	 * Removes the first group whose key matches; breaking right after remove keeps the for-each
	 * loop from stepping over the modified list.
	 */
	private static void removeGroup(String category,
			List<SCPageItemFragment.ItemGroup> groups) {
		for (SCPageItemFragment.ItemGroup entry : groups) {
			CategoryGroup cg = (CategoryGroup) entry.data;
			if (cg != null && TextUtils.equals(category, cg.categoryKey)) {
				DebugLog.debug(TAG, "removeGroup category=" + category);
				groups.remove(entry);
				break;
			}
		}
	}

	/**
	 * Linear search by key over categoryGroups, returning null when absent; categoryGroups must
	 * already have been built in onAttach.
	 */
	protected SCPageItemFragment.ItemGroup findGroup(String category) {
		for (SCPageItemFragment.ItemGroup entry : categoryGroups) {
			CategoryGroup cg = (CategoryGroup) entry.data;
			if (cg != null && TextUtils.equals(category, cg.categoryKey)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Bound to the looper of the thread that creates the fragment; carries the delayed summary
	 * reset and the list edit posted from the package-size report.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Page title, compared with string resources to choose images-tab entries and first-result
	 * recording.
	 */
	protected String tabName;
	/**
	 * Size queued by the direct delete in the dialog.
	 */
	private long mStorageSave = 0;
	private Context appContext;
	/**
	 * Total storage bytes read in onAttach; the base for every percentage shown.
	 */
	private long mStorageUnit;
	/**
	 * Handle of this fragment's running clean task; while non-null new cleans are refused, and
	 * clean events are matched to it by identity.
	 */
	private CleanSession mCleanTaskHolder = null;

	/**
	 * Scanner callback; the event is handed to TaskRunner.post, so onScanEvent runs outside the
	 * notifying call.
	 */
	@Override
	public void update(Observable observable, Object data) {
		final FileInfoEvent event = (FileInfoEvent) data;
		TaskRunner.post(new Runnable() {
			@Override
			public void run() {
				onScanEvent(event);
			}
		});
	}

	/**
	 * Handles scanner events: type 1 enters the deleting state when the task is this fragment's,
	 * type 2 ends it and shows the result, and type 0 refreshes the reported categories this page
	 * lists. A pending delayed summary reset is cancelled first so it cannot overwrite the new
	 * state. Nothing happens once the fragment has no activity.
	 */
	private void onScanEvent(FileInfoEvent event) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		uiHandler.removeCallbacks(updateSummaryTask);

		if (1 == event.type) {
			// clean task started
			final TaskEvent cleanEvent = (TaskEvent) event;
			if (mCleanTaskHolder == cleanEvent.task) {
				mCleaningInProgress = true;
				setLoading(true);
				setStatusText(appContext.getApplicationContext().getString(R.string.sc_space_indicator_deleting_summary));
			}
			refreshActionButton();
		} else if (2 == event.type) {
			// clean task finished
			final TaskEvent cleanEvent = (TaskEvent) event;
			if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
				DebugLog.debug(TAG, "EVENT_ID_CLEAN_TASK_END event received," +
						"mCleanTaskHolder is:" + mCleanTaskHolder +
						",cleanEvent.mCleanTaskHolder is:" + cleanEvent.task);
			}
			// A finished task that belongs to someone else still changes file sizes, so every
			// category of this page is refreshed.
			if (mCleanTaskHolder == cleanEvent.task) {
				mCleanTaskHolder = null;
				mCleaningInProgress = false;
				setLoading(false);

				TextView msgView = freeUpSpaceSummary;
				msgView.setSingleLine(false);
				msgView.setText(appContext.getString(R.string.sc_space_indicator_deleting_finish, formatSize(appContext, mCleaningSize)));
				showCleanResult(this.mCleaningSize, mStorageUnit);
				// After 3000 ms the summary returns to the remaining reclaimable size, unless the
				// next event or refresh cancels it first.
				uiHandler.postDelayed(updateSummaryTask, 3000);
			} else {
				refreshCategories(mCategoryKeys);
			}
			refreshActionButton();
		} else if (0 == event.type) {
			// some categories were scanned
			final CategoriesEvent catsEvent = (CategoriesEvent) event;
			// Example: an event naming ext.bigfile and ext.thumbnail on a page listing ext.apk and
			// ext.bigfile refreshes only ext.bigfile.
			if (catsEvent.categoryNames != null && catsEvent.categoryNames.size() > 0) {
				List<String> categories = new ArrayList<String>();
				for (String category : catsEvent.categoryNames) {
					for (String wanted : mCategoryKeys) {
						if (category.equals(wanted)) {
							categories.add(wanted);
							break;
						}
					}
				}
				if (categories.size() > 0) {
					refreshCategories(categories);
				}
			}
		} else if (3 == event.type) {
		}
	}

	/**
	 * Total bytes of the last started clean; shown in the finish message and drives the result
	 * ring.
	 */
	private long mCleaningSize = 0;
	/**
	 * Starts a clean only when none of this fragment's is pending and a scanner can be found. It
	 * sums every listed file into mCleaningSize, hands the map to the scanner, keeps the returned
	 * handle and then sends analytics. Example: ext.apk holding files of 2 MB and 3 MB gives
	 * mCleaningSize of 5 MB.
	 */
	protected void startCleanTask(Map<String, List<StorageStats.FileEntry>> filesToClean) {
		if (mCleanTaskHolder == null) {
			// lazily initialize the scanner
			ensureScanner();
			if (mFileScanner != null) {
				// sum
				long totalSize = 0;
				for (String category : filesToClean.keySet()) {
					List<StorageStats.FileEntry> files = filesToClean.get(category);
					for (StorageStats.FileEntry file : files) {
						totalSize += file.size;
					}
				}
				mCleaningSize = totalSize;
				mCleanTaskHolder = mFileScanner.startClean(filesToClean);
				sendCleanTrackingEvent(filesToClean);
			}
		}
	}

	/**
	 * Drops every package group made from top.appjunk; it walks a copy because removeGroup edits
	 * categoryGroups.
	 */
	private void removeAllTopAppGroups() {
		List<SCPageItemFragment.ItemGroup> groups = new ArrayList<SCPageItemFragment.ItemGroup>(categoryGroups);
		for (SCPageItemFragment.ItemGroup group : groups) {
			CategoryGroup cg = (CategoryGroup) group.data;
			if (!TextUtils.isEmpty(cg.groupPackageName)) {
				DebugLog.debug(TAG, "removeAllTopAppGroup packageName=" + cg.groupPackageName);
				removeGroup(cg.groupPackageName, categoryGroups);
			}
		}
	}

	/**
	 * Replaces the separate int.appcache and ext.appcache groups with one all.appcache group. When
	 * either half has a positive total, the merged group is found or created at index 0, given the
	 * summed total and filled with rows joined per package or with the halves' item lists, and
	 * both halves are then removed. When both halves exist with zero totals, the merged group is
	 * dropped; in any other case nothing changes.
	 */
	@SuppressWarnings("unchecked")
	private void mergeAppCacheGroups(SCPageItemFragment.ItemGroup groupInt, SCPageItemFragment.ItemGroup groupExt) {
		if ((groupInt != null && ((CategoryGroup) (groupInt.data)).totalSize > 0) ||
			(groupExt != null && ((CategoryGroup) (groupExt.data)).totalSize > 0)) {

			SCPageItemFragment.ItemGroup groudAll = findGroup("all.appcache");
			if (groudAll == null) {
				groudAll = createGroup("all.appcache");
				if (categoryGroups != null) {
					categoryGroups.add(0, groudAll);
				}
			}

			CategoryGroup cgAll = (CategoryGroup) groudAll.data;
			cgAll.scanning = false;
			cgAll.cleaning = false;

			long totalSize = 0;
			if (groupInt != null && ((CategoryGroup) (groupInt.data)).totalSize > 0) {
				totalSize += ((CategoryGroup) (groupInt.data)).totalSize;
			}
			if (groupExt != null && ((CategoryGroup) (groupExt.data)).totalSize > 0) {
				totalSize += ((CategoryGroup) (groupExt.data)).totalSize;
			}
			// Example: an internal half of 40 MB and an external half of 60 MB give a merged total
			// of 100 MB.
			cgAll.totalSize = totalSize;

			groudAll.children.clear();
			cgAll.items = null;

			if (groudAll.expandable) {
				// Maps a package name to its row index so an internal row can find the external
				// row of the same package.
				Map<String, Integer> childRow = new HashMap<String, Integer>();
				int rowIndex = 0;
				if (groupExt != null && ((CategoryGroup) (groupExt.data)).totalSize > 0) {
					for (Object data : groupExt.children) {
						if (data instanceof FileItem && !TextUtils.isEmpty(((FileItem) data).packageName) && childRow.keySet() != null && !childRow.keySet().contains(((FileItem) data).packageName)) {
							childRow.put(((FileItem) data).packageName, rowIndex++);
							groudAll.addChild((FileItem) data);
						}
					}
				}

				if (groupInt != null && ((CategoryGroup) (groupInt.data)).totalSize > 0) {
					for (Object data : groupInt.children) {
						if (data instanceof FileItem) {
							if (!TextUtils.isEmpty(((FileItem) data).packageName)) {
								if (childRow.keySet() != null && !childRow.keySet().contains(((FileItem) data).packageName)) {
									childRow.put(((FileItem) data).packageName, rowIndex++);
									groudAll.addChild((FileItem) data);
								} else {
									// update the existing element of the same package
									FileItem item = (FileItem) groudAll.getChildAt(childRow.get(((FileItem) data).packageName));
									// The internal entry becomes the row's secondaryFile, so that
									// row shows and cleans both locations.
									item.selected = ((FileItem) data).selected;
									item.secondaryFile = ((FileItem) data).primaryFile;
								}
							}
						}
					}
				}

			} else {
				if (groupExt != null && ((CategoryGroup) (groupExt.data)).totalSize > 0 &&
					!((CategoryGroup) (groupExt.data)).cleaning) {
					// The first list is adopted as-is and the second is added to a copy of it, so
					// the source groups' own list objects do not grow.
					if (cgAll.items != null) {
						((List<StorageStats.FileEntry>) cgAll.items).addAll((List<StorageStats.FileEntry>) ((CategoryGroup) (groupExt.data)).items);
					} else {
						cgAll.items = (List<StorageStats.FileEntry>) ((CategoryGroup) (groupExt.data)).items;
					}
				}
				if (groupInt != null && ((CategoryGroup) (groupInt.data)).totalSize > 0 &&
					!((CategoryGroup) (groupInt.data)).cleaning) {
					if (cgAll.items != null) {
						List<StorageStats.FileEntry> merged = new ArrayList<StorageStats.FileEntry>((List<StorageStats.FileEntry>) cgAll.items);
						merged.addAll((List<StorageStats.FileEntry>) ((CategoryGroup) (groupInt.data)).items);
						cgAll.items = merged;
					} else {
						cgAll.items = (List<StorageStats.FileEntry>) ((CategoryGroup) (groupInt.data)).items;
					}
				}
			}

			// After this, findGroup for either half returns null until a refresh adds it back.
			removeGroup("int.appcache", categoryGroups);
			removeGroup("ext.appcache", categoryGroups);

			if (((CategoryGroup) groudAll.data).totalSize == 0) {
				removeGroup("all.appcache", categoryGroups);
			}
		} else if (groupInt != null && ((CategoryGroup) (groupInt.data)).totalSize == 0 &&
				groupExt != null && ((CategoryGroup) (groupExt.data)).totalSize == 0) {
			removeGroup("all.appcache", categoryGroups);
		}
	}

	/**
	 * Sets the row's file name and icon; for APK rows it also takes package name and label from
	 * the scan's appInfos map, keyed by path, when an entry exists.
	 */
	private void fillFileItemInfo(boolean apk, CategoryInfo info,
						String path, FileItem item) {
		item.fileName = getFileName(path);
		item.iconResId = apk ? R.drawable.icon_apk : R.drawable.sc_icon_file;
		if (apk && info.appInfos != null) {
			AppInfo appInfo = info.appInfos.get(path);
			if (null != appInfo) {
				item.packageName = appInfo.packageName;
				item.displayName = appInfo.label;
			}
		}
	}

	/**
	 * For app-cache paths, takes the package name from the parent directory's name and the label
	 * from the installed app. Example: /sdcard/Android/data/com.example.app/cache becomes
	 * /sdcard/Android/data/com.example.app, then com.example.app. Other paths are left untouched.
	 */
	private void fillPathItem(boolean isAppCache, String path, FileItem item) {
		if (isAppCache) {
			item.fileName = getFileName(path);
			item.iconResId = isAppCache ? R.drawable.icon_apk : R.drawable.sc_icon_file;
			item.packageName = path.substring(0, path.lastIndexOf("/"));
			item.packageName = item.packageName.substring(item.packageName.lastIndexOf("/") + 1);
			item.displayName = getAppLabel(item.packageName);
		}
	}

	/**
	 * A null path gives an empty name; any other path gives its last segment.
	 */
	private static String getFileName(String path) {
		return path == null && TextUtils.isEmpty(path) ? "" : new File(path).getName();
	}

	/**
	 * Reconciles groups with the scanner's results for the given keys, then redraws the page. A
	 * scanning category gets a group, created if missing, emptied of rows; a cleaning one has its
	 * existing group emptied; a finished one is rebuilt from the result, removed when its total is
	 * not positive, or split per package for top.appjunk. Without a scanner all groups are
	 * cleared. Afterwards the ring, button and summary follow the current phase, and the scan
	 * overlay changes when the scanning state flips.
	 */
	@SuppressWarnings("unchecked")
	private void refreshCategories(List<String> categories) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		ensureScanner();

		StorageStats.FileEntry file = null;
		if (mFileScanner == null) {
			categoryGroups.clear();
		} else {
			// The last scanned file is kept for the scanning summary shown after the loop.
			StorageStats.ScanState scanState = mFileScanner.getStorageInfo();
			file = scanState == null ? null : scanState.lastFile;
			for (String category : categories) {
				CategoryInfo info = mFileScanner.getCategory(category);
				if (info != null) {
					boolean scanning = info.isCleanable();
					boolean cleaning = info.isCategoryInUse();
					long totalSize = info.id.totalSize;

					if (scanning) {
						// top.appjunk gets no group while it scans; its package groups appear only
						// once results are in.
						if (category.equals("top.appjunk")) {
							// skip
						} else {
							SCPageItemFragment.ItemGroup group = findGroup(category);
							if (group == null) {
								group = createGroup(category);
								if (group != null) {
									categoryGroups.add(group);
								}
							}
							CategoryGroup cg = (CategoryGroup) group.data;

							cg.scanning = scanning;
							cg.cleaning = cleaning;
							cg.totalSize = totalSize;
							group.children.clear();
							cg.items = null;
						}
					} else if (cleaning) {
						DebugLog.debug(TAG, "cleaning categoryName=" + category);
						SCPageItemFragment.ItemGroup group = findGroup(category);
						if (group != null) {
							CategoryGroup cg = (CategoryGroup) group.data;

							cg.scanning = scanning;
							cg.cleaning = cleaning;
							cg.totalSize = totalSize;
							group.children.clear();
							cg.items = null;
						}
					} else {
						if (category.equals("top.appjunk")) {
							// Old package groups go first, so packages missing from the new result
							// disappear.
							removeGroup("top.appjunk", categoryGroups);
							removeAllTopAppGroups();

							List<StorageStats.FileEntry> topAppCacheFiles = info.files;
							DebugLog.debug(TAG, "categoryName=" + category + ",totalSize=" + totalSize);
							for (StorageStats.FileEntry topAppCacheFile : topAppCacheFiles) {
								DebugLog.debug(TAG, "path=" + topAppCacheFile.path + ",size=" + topAppCacheFile.size);
							}

							// paths are tagged as "@package<name>@type<type>@path<path>"
							Map<String, ArrayList<StorageStats.FileEntry>> topAppCacheFileMap = new HashMap<String, ArrayList<StorageStats.FileEntry>>();
							for (StorageStats.FileEntry topAppCacheFile : topAppCacheFiles) {
								if (!TextUtils.isEmpty(topAppCacheFile.path) &&
										topAppCacheFile.path.startsWith("@package")) {
									// Example: @packagecom.example.app@typecache@path/sdcard/x
									// gives package com.example.app, type cache and path
									// /sdcard/x; type and path are only logged and the whole
									// tagged entry is stored.
									String packageName = topAppCacheFile.path.substring(
											"@package".length(),
											topAppCacheFile.path.indexOf("@type"));
									String type = topAppCacheFile.path.substring(
											topAppCacheFile.path.indexOf("@type") +
											"@type".length(),
											topAppCacheFile.path.indexOf("@path"));
									String path = topAppCacheFile.path.substring(
											topAppCacheFile.path.indexOf("@path") +
											"@path".length());
									long size = topAppCacheFile.size;

									ArrayList<StorageStats.FileEntry> files = topAppCacheFileMap.get(packageName);
									if (files == null) {
										topAppCacheFileMap.put(packageName, new ArrayList<StorageStats.FileEntry>());
										files = topAppCacheFileMap.get(packageName);
									}
									files.add(topAppCacheFile);

									DebugLog.debug(TAG, "packageName=" + packageName + ",type=" + type + ",path=" + path);
								}
							}

							for (String packageName : topAppCacheFileMap.keySet()) {
								// removeAllTopAppGroups has just dropped every package group, so
								// this normally makes a new group, inserted at index 1 to sit just
								// below the first group.
								SCPageItemFragment.ItemGroup group = findGroup(packageName);
								if (group == null) {
									group = createPackageGroup(packageName);
									if (categoryGroups.size() >= 1) {
										categoryGroups.add(1, group);
									} else {
										categoryGroups.add(group);
									}
								}

								CategoryGroup cg = (CategoryGroup) group.data;
								cg.scanning = scanning;
								cg.cleaning = cleaning;
								cg.groupPackageName = packageName;
								group.children.clear();
								cg.items = null;
								cg.items = topAppCacheFileMap.get(packageName);

								ArrayList<StorageStats.FileEntry> files = topAppCacheFileMap.get(packageName);
								// Each file's size is added to cg.totalSize, and a group whose
								// total is not positive is removed again.
								for (StorageStats.FileEntry entry : files) {
									cg.totalSize += entry.size;
								}

								if (cg.totalSize <= 0) {
									removeGroup(packageName, categoryGroups);
								}
							}
						} else {
							SCPageItemFragment.ItemGroup group = findGroup(category);
							if (group != null) {
								// A finished category with nothing left to clean loses its group.
								if (totalSize <= 0) {
									removeGroup(category, categoryGroups);
								} else {
									CategoryGroup cg = (CategoryGroup) group.data;
									cg.scanning = scanning;
									cg.cleaning = cleaning;
									cg.totalSize = totalSize;

									group.children.clear();
									cg.items = null;

									if (group.expandable) {
										if (info.files != null) {
											if ("uninstalled.app.files".equals(category)) {
												// paths are tagged as "@package<key>@path<path>"
												Map<String, ArrayList<StorageStats.FileEntry>> uninstallAppFilesMap = new HashMap<String, ArrayList<StorageStats.FileEntry>>();
												for (StorageStats.FileEntry uninstallAppFile : info.files) {
													if (uninstallAppFile.size > 0 &&
															!TextUtils.isEmpty(uninstallAppFile.path) &&
															uninstallAppFile.path.startsWith("@package")) {

														// Example:
														// @packagecom.example@iconpath/sdcard/i.png@appnameExample@path/sdcard/old
														// gives the key
														// com.example@iconpath/sdcard/i.png@appnameExample
														// and the path /sdcard/old.
														String packageName = uninstallAppFile.path.substring(
																"@package".length(),
																uninstallAppFile.path.indexOf("@path"));
														String path = uninstallAppFile.path.substring(
																uninstallAppFile.path.indexOf("@path") +
																"@path".length());
														long size = uninstallAppFile.size;

														ArrayList<StorageStats.FileEntry> files = uninstallAppFilesMap.get(packageName);
														if (files == null) {
															uninstallAppFilesMap.put(packageName, new ArrayList<StorageStats.FileEntry>());
															files = uninstallAppFilesMap.get(packageName);
														}
														files.add(uninstallAppFile);

														DebugLog.debug(TAG, "uninstallAppFiles:packageName=" + packageName + ",path=" + path + ",size=" + size);
													}
												}

												// keys are "<package>@iconpath<icon>@appname<name>"
												for (String packageName : uninstallAppFilesMap.keySet()) {
													ArrayList<StorageStats.FileEntry> files = uninstallAppFilesMap.get(packageName);
													FileItem item = new FileItem();
													item.selected = cg.checked;
													// One synthetic entry per package holds the summed
													// size and every path joined with newlines, so the
													// row shows one size and the delete dialog lists
													// each location.
													StorageStats.FileEntry appEntry = new StorageStats.FileEntry();
													for (StorageStats.FileEntry entry : files) {
														appEntry.size += entry.size;
													}
													StringBuilder sb = new StringBuilder();
													for (StorageStats.FileEntry entry : files) {
														sb.append(entry.path.substring(entry.path.indexOf("@path") +
																"@path".length()));
														sb.append("\n");
													}

													appEntry.path = sb.toString();

													item.primaryFile = appEntry;
													item.relatedFiles = files;
													// Example: the key
													// com.example@iconpath/sdcard/i.png@appnameExample
													// yields package com.example, icon path
													// /sdcard/i.png and name Example.
													item.packageName = packageName.substring(0, packageName.indexOf("@iconpath"));
													item.iconPath = packageName.substring(packageName.indexOf("@iconpath") +
															"@iconpath".length(),
															packageName.indexOf("@appname"));
													item.displayName = packageName.substring(packageName.indexOf("@appname") +
															"@appname".length());

													group.addChild(item);
												}
											} else {
												// APK rows take package and label from appInfos,
												// app-cache rows from their path, and other rows
												// keep only the file name.
												boolean isApk = "ext.apk".equals(category);
												boolean isAppCache = "ext.appcache".equals(category)
														|| "int.appcache".equals(category);
												for (StorageStats.FileEntry entry : info.files) {
													if (entry.size > 0) {
														FileItem item = new FileItem();
														fillFileItemInfo(isApk, info, entry.path, item);
														fillPathItem(isAppCache, entry.path, item);
														item.selected = cg.checked;
														item.primaryFile = entry;
														group.addChild(item);
													}
												}
											}
										}
									} else {
										cg.items = info.files;
									}
								}
							} else if (category.equals("ext.appcache") || category.equals("int.appcache")) {
								// Reached when neither app-cache half has a group: both halves are
								// rebuilt from the scanner and merged into all.appcache.
								SCPageItemFragment.ItemGroup groupExt = buildGroupFromScan("ext.appcache");
								SCPageItemFragment.ItemGroup groupInt = buildGroupFromScan("int.appcache");
								mergeAppCacheGroups(groupInt, groupExt);
							}
						}
					}
				}
			}
		}

		// Cancels a pending summary reset so it cannot replace the text set below.
		uiHandler.removeCallbacks(updateSummaryTask);

		final boolean scanning = isScanning();
		final boolean cleaning = isCleaning();
		boolean disabled = scanning || cleaning;

		long totalSize = sumTotalSize(categoryGroups);
		updateItems(categoryGroups);

		updateDeleteButton(disabled);
		// The ring shows the reclaimable total as a share of all storage.
		progressRing.setProgress(SizeFormatter.toPercent(totalSize, mStorageUnit));
		if (scanning) {
			showScanningSummary(file);
		} else if (cleaning) {
			showFreedSummary(totalSize);
			showCleaningState(cleaning);
		} else {
			// The first finished total on the junk and user-data tabs is stored once per fragment
			// instance; updateScanProgress reads these values back when the page is empty.
			if (Junkfirsttime && getString(R.string.sc_space_indicator_tab_name_junk_files).equals(tabName)) {
				Junkfirsttime = false;
				ActionRecorder.saveValue(
						appContext, "mJunkSizeFistTime", totalSize);
			}
			if (UserDatafirsttime && getString(R.string.sc_space_indicator_tab_name_user_data).equals(tabName)) {
				UserDatafirsttime = false;
				ActionRecorder.saveValue(
						appContext, "mUsedDataSizeFirstTime", totalSize);
			}
			showFreedSummary(totalSize);
			showSelectedSize(sumCheckedSize(categoryGroups));
		}

		// The overlay changes only when the scanning state flips, so repeated refreshes during one
		// scan do not restart it.
		if (mSelectionActive != scanning) {
			mSelectionActive = scanning;
			if (mSelectionActive) {
				showScanningProgress();
			} else {
				SCPageItemFragment.ItemGroup groupInt = findGroup("int.appcache");
				SCPageItemFragment.ItemGroup groupExt = findGroup("ext.appcache");
				// Merging again catches app-cache halves that finished as ordinary groups while
				// the scan ran.
				mergeAppCacheGroups(groupInt, groupExt);

				updateScanProgress(totalSize, mStorageUnit);
			}
		}
	}

	/**
	 * Refreshes every listed category when the file-info service reports a scanner object.
	 */
	private Observer fileInfoObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data instanceof AllFilesInfoService) {
				TaskRunner.post(new Runnable() {
					@Override
					public void run() {
						refreshCategories(mCategoryKeys);
					}
				});
			}
		}
	};

	/**
	 * Gets the shared file-info service once and starts observing it; does nothing without an
	 * activity.
	 */
	private void ensureFileInfoService() {
		if (mFileInfoService == null && getActivity() != null) {
			mFileInfoService = SCManager.getInstance(
					getActivity().getApplicationContext())
					.getStorage().getFileInfo();
			mFileInfoService.addObserver(fileInfoObserver);
		}
	}

	/**
	 * Stops observing the file-info service; the scanner observation is dropped separately in
	 * releaseScanner.
	 */
	private void detachObserver() {
		if (mFileInfoService != null) {
			mFileInfoService.deleteObserver(fileInfoObserver);
		}
	}

	/**
	 * Shared by all instances: startFileScan adds one, releaseScanner subtracts one and stops the
	 * scanner when the count reaches zero.
	 */
	private static int openCount = 0;
	/**
	 * Keeps ensureScanner from adding this fragment to the scanner's observers more than once.
	 */
	private boolean observerRegistered = false;

	/**
	 * Resolves the scanner by serviceName once it is available and registers this fragment as its
	 * observer; repeated calls do nothing after both steps are done.
	 */
	private void ensureScanner() {
		ensureFileInfoService();

		if (mFileScanner == null) {
			mFileScanner = (AllFilesInfoService) mFileInfoService
					.findService(serviceName);
		}

		if (mFileScanner != null && !observerRegistered) {
			observerRegistered = true;
			mFileScanner.addObserver(this);
		}
	}

	/**
	 * Undoes one startFileScan and stops observing the scanner; the scanner itself is stopped only
	 * by the last release.
	 */
	private void releaseScanner() {
		openCount--;
		if (openCount == 0) {
			if (mFileScanner != null) {
				mFileScanner.stop();
			}
		}
		if (mFileScanner != null) {
			mFileScanner.deleteObserver(this);
		}
	}

	/**
	 * Counts this page as a scanner user and asks the file-info service to obtain the scanner
	 * named serviceName for the activity.
	 */
	private void startFileScan() {
		openCount++;
		ensureFileInfoService();

		if (mFileInfoService != null) {
			mFileInfoService.obtainService(getActivity(), serviceName);
		}
	}

	/**
	 * Limits the first-result recording in refreshCategories to one time per instance.
	 */
	private boolean Junkfirsttime = true;
	private long previousTotalSize = -1;
	private boolean UserDatafirsttime = true;
	private long previousUsedSize = -1;
	private boolean firstResume = true;


	/**
	 * Shows the space indicator and the coach icon and hides header and footer; tapping the icon
	 * shows the subclass's coach dialog.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		spaceIndicatorContainer.setVisibility(View.VISIBLE);
		setHeaderVisibility(View.GONE);
		setFooterVisibility(View.GONE);
		View coachLayout = view.findViewById(R.id.open_storage_coach_mark_iv);
		coachLayout.setVisibility(View.VISIBLE);
		coachLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog dialog = createCoachDialog(getActivity());
				if (dialog != null) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Sets the context used throughout, lets the subclass set up, builds the initial groups and
	 * reads total storage. setupViews runs before createGroups, so keys it puts into mCategoryKeys
	 * become groups.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity;
		setupViews();
		categoryGroups = createGroups();
		mStorageUnit = StorageHelper.getStorageInfo(appContext).totalBytes;
	}

	/**
	 * The first resume starts the scan and draws the current results. Later resumes only redraw,
	 * after first rechecking the package whose settings screen the delete dialog opened.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ensureFileInfoService();
		if (firstResume) {
			firstResume = false;
			startFileScan();
			refreshCategories(mCategoryKeys);
		} else {
			if (mPendingRecan) {
				removeSmallCacheApp(mPendingAppPackage);
				mPendingRecan = false;
			}
			updateItems(categoryGroups);
		}

	}

	/**
	 * Asks PackageManager, through getPackageSizeInfo found by reflection, for one package's
	 * sizes. When the package reports no external cache and at most 12 * 1024 = 12288 bytes of
	 * cache, its row is removed from all.appcache, or from int.appcache when there is no merged
	 * group, and a group left empty is removed. The calling thread waits up to 2000 ms for the
	 * report.
	 */
	private void removeSmallCacheApp(String pkgName) {
		if (!TextUtils.isEmpty(pkgName)) {
			Method getPackageSizeInfo = null;
			PackageManager pm = appContext.getPackageManager();
			try {
				getPackageSizeInfo = pm.getClass().getMethod(
						"getPackageSizeInfo",
						String.class,
						IPackageStatsObserver.class);
			} catch (NoSuchMethodException e) {
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debug(TAG, "getPackageSizeInfo not found");
				}
			}

			final String finalPkg = pkgName;
			// The size query reports back on a binder thread; this lock lets the caller wait for
			// that report, but only for up to 2000 ms, and it is woken whenever the report
			// arrives.
			final Object lock = new Object();
			final boolean[] statsDone = new boolean[1];
			try {
				getPackageSizeInfo.invoke(pm, finalPkg,
						new IPackageStatsObserver.Stub() {
							@Override
							public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
								if (pStats != null) {
									// Example: a package left with 8 KB of cache and no external
									// cache loses its row; one with 20 KB keeps it.
									if (!TextUtils.isEmpty(pStats.packageName) && succeeded
											&& pStats.packageName.equalsIgnoreCase(finalPkg)
											&& pStats.externalCacheSize == 0 && pStats.cacheSize <= 12 * 1024) {
										// The list is edited through uiHandler rather than on the
										// thread that delivers the report.
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
										SCPageItemFragment.ItemGroup cacheGroudAll = findGroup("all.appcache");
										if (cacheGroudAll == null) {
											cacheGroudAll = findGroup("int.appcache");
										}
										if (cacheGroudAll == null) {
											return;
										}

										Object toBeRemovedObject = null;
										for (Object obj : cacheGroudAll.children) {
											FileItem entry = (FileItem) obj;
											if (entry.packageName.equals(finalPkg)) {
												toBeRemovedObject = obj;
												break;
											}
										}

										if (toBeRemovedObject != null) {
											cacheGroudAll.children.remove(toBeRemovedObject);

											if (cacheGroudAll.children.size() == 0 && categoryGroups != null) {
												categoryGroups.remove(cacheGroudAll);
											}
											updateItems(categoryGroups);
										}
											}
										});
									}
								}
								synchronized (lock) {
									statsDone[0] = true;
									lock.notifyAll();
								}
							}
						});
			} catch (Exception e) {
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debugThrowable(TAG, "getPackageSizeInfo", e);
				}
				// When the call cannot be made, for example because the reflective lookup found
				// nothing, the flag is set so the wait below is skipped.
				statsDone[0] = true;
			}

			// wait for the stats callback
			synchronized (lock) {
				try {
					// Testing the flag under the lock avoids waiting when the report already
					// arrived.
					if (!statsDone[0]) {
						lock.wait(2000);
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Stops both observations and releases this page's share of the scanner.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		detachObserver();
		releaseScanner();
	}

	/**
	 * Called from onAttach before the groups are built.
	 */
	protected abstract void setupViews();

	/**
	 * Binds groups and file rows and turns clicks into selection changes, delete dialogs or
	 * navigation to the photo and trash screens. While any group is scanning, clicks and long
	 * presses are consumed without effect.
	 */
	protected class JunkListAdapter extends SCPageItemFragment.GroupedListAdapter {

		public JunkListAdapter(Context context) {
			super(context);
		}

		@Override
		protected void initLayouts() {
			groupLayoutRes = R.layout.sc_list_group_item;
			childLayoutRes = R.layout.sc_list_child_item_junkfiles;
		}

		/**
		 * A long press on a row that has a primary file remembers the row and its category and
		 * opens the delete dialog.
		 */
		@Override
		protected boolean onChildLongClick(View v, int groupPosition, int childPosition,
				long id) {
			if (isScanning()) {
				return true;
			}

			SCPageItemFragment.ItemGroup group = (SCPageItemFragment.ItemGroup) getGroup(groupPosition);
			if (group != null) {
				FileItem item = (FileItem) group.getChildAt(childPosition);
				if (item != null && item.primaryFile != null) {
					mSelectedItem = item;
					mSelectedCategoryKey = ((CategoryGroup) group.data).categoryKey;
					showDialog(DELETE_DIALOG);
					return true;
				}
			}
			return false;
		}

		/**
		 * Flips the row's selection, remembers it for the dialog, then recomputes the group's
		 * check state.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {

			if (isScanning()) {
				return true;
			}
			SCPageItemFragment.ItemGroup group = (SCPageItemFragment.ItemGroup) getGroup(groupPosition);
			if (group != null) {
				FileItem item = (FileItem) group.getChildAt(childPosition);
				if (item != null) {
					item.selected = !item.selected;
					mSelectedItem = item;
					mSelectedCategoryKey = ((CategoryGroup) group.data).categoryKey;
					toggleChildSelection(group, item, item.selected);
					return true;
				}
			}
			return false;
		}

		/**
		 * Group rows always use the same pressed background, whatever their position.
		 */
		@Override
		public void applyGroupBackground(View view, int groupPosition, boolean isExpanded) {
			GroupViewHolder holder = (GroupViewHolder) view.getTag();
			if (holder != null && holder.contentView != null) {
				MenuUtils.setBackgroundResource(holder.contentView,
					R.drawable.bg_entry_mid_pressed);
			}
		}

		@Override
		protected void bindGroupBackground(
				View view, int groupPosition, int childPosition) {
			MenuUtils.setBackgroundResource(view,
				R.drawable.bg_entry_mid_pressed);
		}

		/**
		 * Photo, app-photo and trash categories open their own screens; other non-expandable
		 * groups toggle their check and consume the click. Expandable groups are not toggled here
		 * and return false.
		 */
		@Override
		public boolean onGroupClick(ExpandableListView parent, View view,
				int groupPosition, long id) {
			if (isScanning()) {
				return true;
			}
			SCPageItemFragment.ItemGroup group = (SCPageItemFragment.ItemGroup) getGroup(groupPosition);
			if (group != null) {
				CategoryGroup category = (CategoryGroup) group.data;
				String similarPhoto = "ext.similarphoto";
				String blurryPhoto = "ext.blurryphoto";
				String tabNameImages = getString(R.string.sc_space_indicator_tab_name_images);
				if (category.categoryKey != null && category.categoryKey.equals(similarPhoto)) {
					ComponentName component = new ComponentName(
							context.getPackageName(),
							"com.zenrivio.batteryadvisor.activity.storage.SimilarPhotoGroupListActivity");
					Intent intent = new Intent();
					intent.setComponent(component);
					SCFileScanBaseFragment.this.startActivity(intent);
				} else if (category.categoryKey != null && category.categoryKey.equals(blurryPhoto)) {
					ComponentName component = new ComponentName(
							context.getPackageName(),
							"com.zenrivio.batteryadvisor.activity.storage.BlurryPhotoGroupListActivity");
					Intent intent = new Intent();
					intent.setComponent(component);
					SCFileScanBaseFragment.this.startActivity(intent);
				} else if (tabNameImages.equals(tabName) && category.categoryKey != null
						&& PathExclusionRules.getInstance().isSupportedPackage(category.categoryKey)) {
					ComponentName component = new ComponentName(
							context.getPackageName(),
							"com.zenrivio.batteryadvisor.activity.storage.SocialAppPhotoActivity");
					Intent intent = new Intent();
					// The package key travels as pkgName to the app-photo screen.
					intent.putExtra("pkgName", category.categoryKey);
					intent.setComponent(component);
					SCFileScanBaseFragment.this.startActivity(intent);
				} else if (category.categoryKey != null && category.categoryKey.equals("ext.trashcan")) {
					ComponentName component = new ComponentName(
							context.getPackageName(),
							"com.zenrivio.sc.activity.TrashCanActivity");
					Intent intent = new Intent();
					intent.setComponent(component);
					SCFileScanBaseFragment.this.startActivity(intent);

				} else if (!group.expandable && category != null) {
					toggleGroupSelection(group, category, !category.checked);
					return true;
				}
			}
			return false;
		}

		/**
		 * Sets one row's state, then marks the group checked only when every row is selected.
		 * Example: three rows with two selected leave the group unchecked; selecting the third
		 * checks it. The thumbnail choice is saved only when the group state really changed.
		 */
		private void toggleChildSelection(
				SCPageItemFragment.ItemGroup group, FileItem item,
				boolean isChecked) {
			CategoryGroup category = (CategoryGroup) group.data;
			if (category != null) {
				item.selected = isChecked;
				boolean unchecked = false;
				for (Object data : group.children) {
					// The loop reuses item; the caller's row was already updated above.
					item = (FileItem) data;
					if (!item.selected) {
						unchecked = true;
						break;
					}
				}
				boolean checked = category.checked;
				category.checked = !unchecked;
				refreshActionButton();
				updateItems(categoryGroups);

				if ("ext.thumbnail".equals(category.categoryKey)
						&& checked != category.checked) {
					StorageHelper.setThumbnailCategoryChecked(
							context.getApplicationContext(),
							category.checked);
				}
				showSelectedSize(sumCheckedSize(categoryGroups));
			}
		}

		/**
		 * Applies a group check to the group and, for expandable groups, to every row. Nothing
		 * happens, including no redraw or save, when the state is already the requested one.
		 */
		private void toggleGroupSelection(
				SCPageItemFragment.ItemGroup group, CategoryGroup category,
				boolean isChecked) {
			if (category.checked != isChecked) {
				category.checked = isChecked;
				if (group.expandable) {
					for (Object item : group.children) {
						((FileItem) item).selected = isChecked;
					}
				}
				refreshActionButton();
				updateItems(categoryGroups);
				if ("ext.thumbnail".equals(category.categoryKey)) {
					StorageHelper.setThumbnailCategoryChecked(context.getApplicationContext(),
							category.checked);
				}
				showSelectedSize(sumCheckedSize(categoryGroups));
			}
		}

		/**
		 * Fills a group row. Photo, app-photo and trash entries show a navigation arrow and an
		 * item count instead of a checkbox. Other groups show size and checkbox only when neither
		 * they nor any other group is scanning or cleaning; otherwise bindCompactGroupView draws a
		 * reduced row.
		 */
		@Override
		protected void bindGroupView(final SCPageItemFragment.ItemGroup group,
				GroupViewHolder holder, boolean isExpanded) {
			final CategoryGroup category = (CategoryGroup) group.data;
			if (category != null) {
				holder.setContentVisibility(View.VISIBLE);
				holder.nameView.setText(category.label);

				String tabNameImage = getString(R.string.sc_space_indicator_tab_name_images);
				// Package groups load the app icon, image-tab package entries use the stored
				// drawable, and all others their resource.
				if (!TextUtils.isEmpty(category.groupPackageName)) {
					holder.iconView.setImageDrawable(AppIconLoader.getAppIcon(context, category.groupPackageName));
				} else if (tabNameImage.equals(tabName)
						&& PathExclusionRules.getInstance().isSupportedPackage(category.categoryKey)) {
					holder.iconView.setImageDrawable(category.icon);
				} else {
					holder.iconView.setImageDrawable(context.getResources().getDrawable(category.iconResId));
				}

				holder.arrowIcon.setVisibility(View.GONE);
				if ("ext.similarphoto".equals(category.categoryKey)) {
					holder.progressDoneIcon.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.INVISIBLE);
					holder.expandIcon.setVisibility(View.GONE);
					holder.arrowIcon.setVisibility(View.VISIBLE);

					ImageLoadUtils.initialize(BaseApplication.getInstance());

					if (category.itemCount > 0) {
						holder.summary1View.setVisibility(View.VISIBLE);
						holder.summary1View.setText(getString(R.string.sc_category_similar_photo_num, category.itemCount));
						holder.summary2View.setVisibility(View.GONE);
					} else {
						holder.summary1View.setVisibility(View.GONE);
						holder.summary2View.setVisibility(View.GONE);
					}
				} else if ("ext.blurryphoto".equals(category.categoryKey)) {
					holder.progressDoneIcon.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.INVISIBLE);
					holder.expandIcon.setVisibility(View.GONE);
					holder.arrowIcon.setVisibility(View.VISIBLE);

					if (category.itemCount > 0) {
						holder.summary1View.setVisibility(View.VISIBLE);
						holder.summary1View.setText(context.getResources().getQuantityString(R.plurals.sc_category_blurry_photo_num,
								(Integer) category.itemCount, (Integer) category.itemCount));
					} else {
						holder.summary1View.setVisibility(View.GONE);
					}
					holder.summary2View.setVisibility(View.GONE);
				} else if (tabNameImage.equals(tabName) &&
						PathExclusionRules.getInstance().isSupportedPackage(category.categoryKey)) {
					holder.progressDoneIcon.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.INVISIBLE);
					holder.expandIcon.setVisibility(View.GONE);
					holder.arrowIcon.setVisibility(View.VISIBLE);

					if (category.itemCount > 0) {
						holder.summary1View.setVisibility(View.VISIBLE);
						holder.summary1View.setText(getResources().getQuantityString(R.plurals.sc_category_app_photo_num,
								(Integer) category.itemCount, (Integer) category.itemCount));
						holder.summary2View.setVisibility(View.GONE);
					} else {
						holder.summary1View.setVisibility(View.GONE);
						holder.summary2View.setVisibility(View.GONE);
					}
				} else if ("ext.trashcan".equals(category.categoryKey)) {

					holder.progressDoneIcon.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.INVISIBLE);
					holder.expandIcon.setVisibility(View.GONE);
					holder.arrowIcon.setVisibility(View.VISIBLE);

					if (category.itemCount > 0) {
						holder.summary1View.setVisibility(View.VISIBLE);
						String Text = context.getResources().getQuantityString(R.plurals.sc_category_trash_photo_num, category.itemCount,
								category.itemCount);
						holder.summary1View.setText(Text);
					} else {
						holder.summary1View.setVisibility(View.GONE);
					}
					holder.summary2View.setVisibility(View.GONE);
				} else if (!category.scanning && !category.cleaning) {
					boolean scanning = isScanning();
					boolean cleaning = isCleaning();
					if (!scanning && !cleaning) {
						holder.progressDoneIcon.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.GONE);

						if (group.expandable) {
							// The old listener is removed before setChecked so a recycled view
							// does not report this programmatic change to the group it showed
							// before.
							holder.checkBox.setOnCheckedChangeListener(null);
							holder.checkBox.setChecked(category.checked);
							holder.checkBox.setClickable(true);
							holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									toggleGroupSelection(group, category, isChecked);
								}
							});

							holder.checkBox.setVisibility(View.VISIBLE);
							if (group.expanded) {
								holder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.sc_expander_close));
							} else {
								holder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.sc_expander_open));
							}
							holder.expandIcon.setVisibility(View.VISIBLE);

							int itemNum = group.getChildCount();
							// Example: 5 rows show the n-files text with 5, one row the singular
							// text, and no rows an empty text.
							if (itemNum > 1) {
								holder.summary2View.setText(context.getString(R.string.sc_category_file_count_n, Integer.valueOf(itemNum)));
							} else if (itemNum == 1) {
								holder.summary2View.setText(context.getString(R.string.sc_category_file_count_1));
							} else {
								holder.summary2View.setText("");
							}
						} else {
							// Non-expandable groups only display their state here; they toggle
							// through onGroupClick.
							holder.checkBox.setClickable(false);
							holder.checkBox.setChecked(category.checked);
							holder.checkBox.setVisibility(View.VISIBLE);
							holder.expandIcon.setVisibility(View.GONE);
							holder.summary2View.setText("");
						}

						holder.summary1View.setVisibility(View.VISIBLE);
						holder.summary1View.setText(context.getString(R.string.sc_save_storage_usage,
								SCPageItemFragment.formatSize(context, category.totalSize)));
					} else {
						// another category is still busy
						bindCompactGroupView(category, holder, true);
					}
				} else {
					bindCompactGroupView(category, holder, false);
				}
			}
		}

		/**
		 * Draws a row without a usable checkbox. showProgress chooses the spinner over the done
		 * icon; the size is shown only when positive, otherwise its space is kept empty.
		 */
		private void bindCompactGroupView(CategoryGroup category, GroupViewHolder holder,
				boolean showProgress) {
			if (showProgress) {
				holder.progressDoneIcon.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.progressDoneIcon.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
			}

			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setClickable(false);
			holder.checkBox.setVisibility(View.GONE);
			holder.expandIcon.setVisibility(View.GONE);

			if (category.totalSize > 0) {
				holder.summary1View.setVisibility(View.VISIBLE);
				holder.summary1View.setText(context.getString(R.string.sc_save_storage_usage,
						SCPageItemFragment.formatSize(context, category.totalSize)));
			} else {
				holder.summary1View.setVisibility(View.INVISIBLE);
			}
			holder.summary2View.setText("");
		}

		/**
		 * Binds one file row. The icon comes from the installed package, from a decoded image file
		 * for uninstalled-app rows, or from the resource when there is no package. The size
		 * includes a merged row's secondary entry, and a non-empty display name replaces the file
		 * name.
		 */
		@Override
		protected void bindChildView(final SCPageItemFragment.ItemGroup group, int childPosition, ChildViewHolder holder) {
			CategoryGroup category = (CategoryGroup) group.data;
			if (category == null) {
				return;
			}
			final FileItem item = (FileItem) group.getChildAt(childPosition);
			if (item != null) {
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debug(TAG, "the child data is " + item.selected);
				}
				// Toggling the row's checkbox runs toggleChildSelection for this row.
				holder.setChecked(Boolean.valueOf(item.selected), new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						toggleChildSelection(group, item, isChecked);
					}
				});
				if (item.packageName != null) {
					if (TextUtils.isEmpty(item.iconPath)) {
						holder.setIcon(AppIconLoader.getAppIcon(context, item.packageName));
					} else {
						Bitmap appIcon = BitmapFactory.decodeFile(item.iconPath);
						// An undecodable icon file leaves the holder's current icon in place.
						if (appIcon != null) {
							holder.setIcon(new BitmapDrawable(appIcon));
						}
					}
				} else {
					holder.setIcon(
							context.getResources()
								.getDrawable(item.iconResId));
				}
				holder.setName(item.fileName);
				String size = null;
				if (item.secondaryFile != null) {
					long total = item.primaryFile.size + item.secondaryFile.size;
					size = context.getString(R.string.sc_save_storage_usage,
							SCPageItemFragment.formatSize(context, total));
				} else {
					size = context.getString(R.string.sc_save_storage_usage,
							SCPageItemFragment.formatSize(context, item.primaryFile != null ? item.primaryFile.size : 0));
				}
				holder.setSummary1(size);
				if (!TextUtils.isEmpty(item.displayName)) {
					holder.setName(item.displayName);
				}
			}
		}

	}

	/**
	 * Adapter returned by createAdapter: rows of the merged or internal app-cache group get no
	 * checkbox state and a tap opens the delete dialog instead of selecting.
	 */
	protected class AppCacheListAdapter extends SCFileScanBaseFragment.JunkListAdapter {

		public AppCacheListAdapter(Context context) {
			super(context);
		}

		@Override
		protected void bindChildView(SCPageItemFragment.ItemGroup groupData, int childPosition, ChildViewHolder holderObj) {
			super.bindChildView(groupData, childPosition, holderObj);

			CategoryGroup data = (CategoryGroup) groupData.data;
			if (data == null) {
				return;
			}

			if (data.categoryKey.equals("all.appcache") ||
				data.categoryKey.equals("int.appcache")) {
				final FileItem item = (FileItem) groupData.getChildAt(childPosition);
				if (item != null) {
					if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
						DebugLog.debug(TAG, "the child data is " + item.selected);
					}
					// Replaces the base binding for these rows with null state and null listener.
					holderObj.setChecked(null, null);
				}
			}
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {

			SCPageItemFragment.ItemGroup group = (SCPageItemFragment.ItemGroup) getGroup(groupPosition);
			CategoryGroup data = (CategoryGroup) group.data;

			if (data != null &&
				(data.categoryKey.equals("int.appcache") ||
				 data.categoryKey.equals("all.appcache"))) {

				// A tap acts like a long press, which opens the delete dialog when the row has a
				// primary file.
				return onChildLongClick(v, groupPosition, childPosition, id);
			}

			return super.onChildClick(parent, v, groupPosition, childPosition,
					id);
		}
	}

	/**
	 * Shows the freed share of storage on the confirmation layer: the ring zooms in, the message
	 * appears, the ring zooms out, then the layer hides and either the empty view or the list
	 * returns. The junk and user-data pages then report the freed size to ScanListenerRegistry.
	 * Nothing happens without an activity or a confirmation layer.
	 */
	protected void showCleanResult(final long freedSize, long totalSize) {
		if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
			DebugLog.debug(TAG, "onCleanTaskFinished() is called");
		}

		final Activity activity = getActivity();
		if (activity == null || confirmationLayer == null) {
			return;
		}

		String summary = null;
		// The same percentage drives both the message and the ring.
		int percent = SizeFormatter.toPercent(freedSize, totalSize);

		summary = activity.getString(R.string.sc_space_freed_up_confirmation_msg, percent);

		final TextView freeUpSpaceSummary = (TextView) confirmationLayer.findViewById(R.id.confirm_msg);
		freeUpSpaceSummary.setText(summary);
		freeUpSpaceSummary.setVisibility(View.GONE);

		final View ringView = confirmationLayer.findViewById(R.id.confirm_progress_ring);
		((ProgressRing) ringView).setProgress(SizeFormatter.toPercent(freedSize, totalSize));

		final Animation zoomin = AnimationUtils.loadAnimation(activity, R.anim.zoom_in);
		final Animation zoomout = AnimationUtils.loadAnimation(activity, R.anim.zoom_out);

		tabContentLayer.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.GONE);
		confirmationLayer.setVisibility(View.VISIBLE);
		zoomin.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				freeUpSpaceSummary.setVisibility(View.VISIBLE);
				ringView.startAnimation(zoomout);
			}
		});
		zoomout.setAnimationListener(new AnimationListenerAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				confirmationLayer.setVisibility(View.GONE);
				if (isEmptyState()) {
					tabContentLayer.setVisibility(View.GONE);
					emptyContainer.setVisibility(View.VISIBLE);
				} else {
					tabContentLayer.setVisibility(View.VISIBLE);
					emptyContainer.setVisibility(View.GONE);
				}

				if (fragmentName.equals("junk_file"))
					ScanListenerRegistry.getInstance().notifyProgress(fragmentName, freedSize);
				else if (fragmentName.equals("user_data"))
					ScanListenerRegistry.getInstance().notifyProgress(fragmentName, freedSize);

			}
		});
		ringView.startAnimation(zoomin);

	}

	/**
	 * Shows the spinning scan ring with its frame animation and hides the list content until
	 * updateScanProgress ends the overlay.
	 */
	protected void showScanningProgress() {
		if (scanLayer != null) {
			scanLayer.setVisibility(View.VISIBLE);
			ProgressRing ring = (ProgressRing) scanLayer.findViewById(R.id.scan_progress_ring);
			ring.setAnimFrames(new int[] {R.drawable.block_storage_s01, R.drawable.block_storage_s02,
					R.drawable.block_storage_s03, R.drawable.block_storage_s04,
					R.drawable.block_storage_s05, R.drawable.block_storage_s06});
			TextView tipView = (TextView) scanLayer.findViewById(R.id.scan_tip);
			ring.startSpin();
			int color = appContext.getResources().getColor(R.color.blue_normal);
			tipView.setTextColor(color);
			tabContentLayer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Ends the scan overlay: stops the spin and shows the reclaimable share. An empty result hides
	 * the overlay at once and reports the first-scan size stored by refreshCategories; otherwise
	 * the ring fades out after the configured wait, then the used-space indicator is set and the
	 * coach dialog may appear.
	 */
	protected void updateScanProgress(long usedSize, long totalSize) {
		final ProgressRing ring = (ProgressRing) scanLayer.findViewById(R.id.scan_progress_ring);
		if (ring.isSpinning()) {
			ring.stopSpin();
		}
		int percent = SizeFormatter.toPercent(usedSize, totalSize);
		ring.setProgress(percent);
		int color = getActivity().getResources().getColor(R.color.gray);
		ring.setOuterRingColor(color);
		TextView tipView = (TextView) scanLayer.findViewById(R.id.scan_tip);
		String size = formatSize(appContext, usedSize);
		// The tip is hidden when either size is zero or below, so no percentage of an empty total
		// is shown.
		if (usedSize <= 0 || totalSize <= 0) {
			tipView.setVisibility(View.INVISIBLE);
		} else {
			tipView.setVisibility(View.VISIBLE);
			tipView.setText(appContext.getString(R.string.sc_scan_summary, percent, size));
			color = appContext.getResources().getColor(R.color.light_gray);
			tipView.setTextColor(color);
		}

		if (isEmptyState()) {
			scanLayer.setVisibility(View.GONE);

			if (fragmentName.equals("junk_file"))
				ScanListenerRegistry.getInstance().notifyProgress(fragmentName,
						ActionRecorder.getLong(getActivity().getApplicationContext(),
								"mJunkSizeFistTime"));
			else if (fragmentName.equals("user_data"))
				ScanListenerRegistry.getInstance().notifyProgress(fragmentName,
						ActionRecorder.getLong(getActivity().getApplicationContext(),
								"mUsedDataSizeFirstTime"));
		} else {
			long defaultWaitValue = getResources().getInteger(R.integer.scan_done_wait_timeout);

			scanLayer.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delayed run checks for the activity again, since the fragment may have
					// been detached during the wait.
					if (getActivity() != null) {
						Activity activity = getActivity();
						Animation fadeout = AnimationUtils.loadAnimation(
								activity, R.anim.dismiss_scan_ring);
						fadeout.setAnimationListener(new SCPageItemFragment.ScanAnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								long totalSize = sumTotalSize(categoryGroups);
								setUsedSpace(appContext, totalSize);
								super.onAnimationEnd(animation);
								Activity activity = getActivity();
								if (activity != null && !activity.isFinishing()
										&& SCFileScanBaseFragment.this.shouldShowCoachDialog()) {
									Dialog dialog = createCoachDialog(getActivity());
									if (dialog != null) {
										dialog.show();
										onCoachDialogShown();
									}
								}
							}
						});
						ring.startAnimation(fadeout);
					}
				}
			}, defaultWaitValue);
		}
	}

	/**
	 * Swaps the indicator between a spinning ring with a status line and the used, free-up and
	 * selected texts. Returns early when the indicator is missing or not visible.
	 */
	private void showCleaningState(boolean cleaning) {
		if (spaceIndicatorContainer == null || spaceIndicatorContainer.getVisibility() != View.VISIBLE) {
			return;
		}

		ProgressRing ring = (ProgressRing) spaceIndicatorContainer.findViewById(R.id.space_progress_ring);
		TextView usedSpaceView = (TextView) spaceIndicatorContainer.findViewById(R.id.used_space);
		TextView freeUpSpaceView = (TextView) spaceIndicatorContainer.findViewById(R.id.free_up_space_summary);
		TextView selectedSpaceView = (TextView) spaceIndicatorContainer.findViewById(R.id.selected_space_summary);
		TextView statusView = (TextView) spaceIndicatorContainer.findViewById(R.id.status_summary);

		if (cleaning) {
			if (!ring.isSpinning()) {
				ring.startSpin();
			}
			usedSpaceView.setVisibility(View.GONE);
			freeUpSpaceView.setVisibility(View.GONE);
			selectedSpaceView.setVisibility(View.GONE);
			statusView.setText(getString(R.string.sc_cleaning_storage_tip));
			statusView.setVisibility(View.VISIBLE);
		} else {
			if (ring.isSpinning()) {
				ring.stopSpin();
			}
			usedSpaceView.setVisibility(View.VISIBLE);
			freeUpSpaceView.setVisibility(View.VISIBLE);
			selectedSpaceView.setVisibility(View.VISIBLE);
			statusView.setVisibility(View.GONE);
		}
	}

	/**
	 * Posted 3000 ms after a clean ends to return the summary to the remaining reclaimable total;
	 * each new event or refresh cancels it.
	 */
	private Runnable updateSummaryTask = new Runnable() {
		@Override
		public void run() {
			long totalSize = sumTotalSize(categoryGroups);
			showFreedSummary(totalSize);
		}
	};

}
