/*
 * Shows installed apps as one checkable list so the user can pick apps to uninstall, and
 * summarises how much space they take. On first resume it obtains the "app" AppFileInfoService,
 * observes it and calls refreshViews. refreshViews runs whichever steps the needUpdate flags ask
 * for. loadData reads the service's status and app list on a background handler, sorts the list,
 * then on the UI thread rebuilds the rows and requests list and button updates. The uninstall
 * button collects the checked rows and shows a confirm dialog, which launches the system uninstall
 * screen for each package. The next resume asks the service to rescan those packages, and update()
 * turns the reported package list into a temporary "deleting" summary.
 */
package com.zenrivio.sc.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.app.ThemedAlertDialog;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.cleaner.app.AppUsageRecord;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.lib.storage.R;
import com.zenrivio.storageclean.SCManager;
import com.zenrivio.sc.fileinfo.AllFilesInfoService;
import com.zenrivio.sc.fileinfo.AppFileInfoService;
import com.zenrivio.sc.storage.StorageSettings;
import com.zenrivio.sc.utils.SizeFormatter;
import com.zenrivio.sc.utils.StorageHelper;
import com.zenrivio.sc.widget.ProgressRing;
import com.zenrivio.utils.AppIconLoader;
import com.zenrivio.utils.MenuUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the page's primary-button listener through onActionClick and as an Observer of the app
 * file-info service through update().
 */
public class SCUninstallAppFragment extends SCPageItemFragment implements
        SCPageItemFragment.OnActionClickListener, Observer {
	private static final String TAG = "SCUninstallAppFragment";

	/**
	 * Set to the Activity in onAttach, not its application context, and used for strings, settings
	 * and formatting throughout.
	 */
	private Context appContext;

	// real data
	private volatile AppFileInfoService fileInfoService;
	/**
	 * Shared by every instance of this fragment. Each first resume increments it and each destroy
	 * decrements it, so the service is stopped only when the last instance goes away.
	 */
	private static int instanceCount = 0;

	/**
	 * Filled when the user confirms an uninstall. onResume moves it to uninstallingApps and resets
	 * it to null, so null means no uninstall was started since the last resume.
	 */
	private List<AppUsageRecord> pendingUninstallApps;
	/**
	 * Created lazily by updateAppList with a single group whose children are FileInfoEntry rows in
	 * the service's sorted order.
	 */
	private List<ItemGroup> pageGroups;

	enum SortType {
		Sort_Size, Sort_Date
	}
	/**
	 * Each label array runs parallel to its type array: the spinner index chosen by the user
	 * selects both sortTypes[i] and sortLabels[i].
	 */
	private static final SortType[] sortTypesBySize = new SortType[] {SortType.Sort_Size };
	private static final int[] sortLabelsBySize = new int[] { R.string.sc_sort_app_size };

	private static final SortType[] sortTypesByDateSize = new SortType[] {SortType.Sort_Date, SortType.Sort_Size };
	private static final int[] sortLabelsByDateSize = new int[] { R.string.sc_sort_app_date, R.string.sc_sort_app_size };

	/**
	 * Always set to one of the two static arrays. setSortOptions and bindChildView detect the
	 * date-and-size mode by reference (==), so a copy of the array would turn that mode off.
	 */
	private SortType[] sortTypes;
	private int sortIndex;
	private int[] sortLabels;

	/**
	 * Snapshot of the checked rows taken when the uninstall action fires; createDialog builds no
	 * dialog when it is null or empty.
	 */
	private List<FileInfoEntry> checkedItems;
	/**
	 * The needUpdate flags are cleared by refreshViews after running their step. They can be set
	 * from several places, so they collect requests until the next refresh.
	 */
	private boolean needUpdateButton = false;
	private boolean needUpdateList = false;
	private boolean needUpdateData = false;
	private boolean listExpanded = false;
	/**
	 * True from the moment a load is requested until loadData's UI-thread callback runs. While it
	 * is true, applySortState gives the spinner no listener.
	 */
	private boolean dataPending = false;
	/**
	 * Becomes true once loadData sees the service in the Initilized status, and is never reset
	 * here. Until then every refresh shows the scanning layer.
	 */
	private boolean scanFinished = false;
	private boolean needUpdateGroups = false;

    /**
     * Obtained from getBackgroundHandler. loadData posts its service reads here and returns to the
     * UI thread through TaskRunner.
     */
    private Handler mainHandler = BackgroundExecutors.getBackgroundHandler();

	@Override
	@SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
	    super.onAttach(activity);

		appContext = activity;
	}

	@Override
	protected void onInitialize(final Context context) {
		super.onInitialize(context);
		// Name passed to obtainService in onResume to get the app file-info service.
		this.serviceName = "app";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

		// Only after recreation does dialog id 1 get restored. createDialog returns null for it
		// unless checkedItems holds rows.
		if(savedInstanceState != null) {
			this.restoreDialog(1);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

        // getEnableTime falls back to the current time, so with no stored value the elapsed time
        // is about zero and only size sorting is offered.
        long firstLaunchTime = getEnableTime(appContext);
        long now = System.currentTimeMillis();
        boolean byDateSize;
        // Reached only when the stored setting itself is -1.
        if (firstLaunchTime == -1) {
			byDateSize = false;
        } else {
            long window = getUsageWindowMillis(appContext);
            // Example: with the default window of 259,200,000 ms (three days), an enable time
            // older than that selects date sorting first and size second.
            byDateSize = now - firstLaunchTime > window;
        }

		if (byDateSize) {
			this.sortTypes = sortTypesByDateSize;
			this.sortIndex = 0;
			this.sortLabels = sortLabelsByDateSize;
		} else {
			this.sortTypes = sortTypesBySize;
			this.sortIndex = 0;
			this.sortLabels = sortLabelsBySize;
		}

		setSortSpinnerVisibility(View.VISIBLE);
		setSortByVisibility(View.VISIBLE);
		view.findViewById(R.id.open_storage_coach_mark_iv).setVisibility(View.GONE);

		ProgressRing imgProgressRing = (ProgressRing) getView().findViewById(R.id.space_progress_ring);
		imgProgressRing.setLogoImage(R.drawable.sc_group_junk);


		AnalyticsEvents.sendScreenViewEvent(this.getContext(), 15, (String) null, (String) null);



	}

	private static long getUsageWindowMillis(Context context) {
		StorageSettings settings = new StorageSettings(context);
		// The value is compared with millisecond timestamps. The default 3*24*60*60*1000 equals
		// 259,200,000 ms.
		return settings.getLong("sc_collect_app_usage_days", 3 * 24 * 60 * 60 * 1000L);
	}

	private static long getEnableTime(Context context) {
	    StorageSettings settings = new StorageSettings(context);
	    long startteTime = settings.getLong("sc_app_manager_enable_time", System.currentTimeMillis());
	    return  startteTime;
	}

	/**
	 * A null service marks the first resume of this instance. Later resumes only rescan packages
	 * whose uninstall was started from this page.
	 */
	@Override
    public void onResume() {
	    super.onResume();

		if(this.fileInfoService == null) {
			// A new fragment, recreate.
			instanceCount++;

			this.fileInfoService = (AppFileInfoService) SCManager.getInstance(appContext).getStorage().getFileInfo()
					.obtainService(appContext, this.serviceName);
			this.fileInfoService.addObserver(this);

			// The first refresh must load data, draw the list, set the button and push the groups,
			// so every flag is raised.
			this.needUpdateData = true;
			this.dataPending = true;
			this.needUpdateList = true;
			this.needUpdateButton = true;
			this.needUpdateGroups = true;

			this.refreshViews();

		} else {
			// Packages are taken from the records queued by setSelectedApps. Null records and
			// empty package names are dropped, so an empty list is sent when nothing was
			// uninstalled.
			List<String> uninstalledApps = new ArrayList<String>();
			if(this.pendingUninstallApps != null) {
				// A fragment resumed.
				this.uninstallingApps = this.pendingUninstallApps;
				this.pendingUninstallApps = null;

				for(AppUsageRecord uninstallApp : this.uninstallingApps) {
					if (uninstallApp != null && !TextUtils.isEmpty(uninstallApp.pkg)) {
						uninstalledApps.add(uninstallApp.pkg);
					}
				}
			}

			// update() handles the rescan result: on an UpdateEvent of changeType it matches the
			// event's package list against uninstallingApps.
			this.fileInfoService.scanPackages(uninstalledApps);
		}
	}

	@Override
    public void onDestroy() {
	    super.onDestroy();

		// Decremented on every destroy, and the observer is removed before the service may be
		// stopped.
		instanceCount--;
		if(this.fileInfoService != null) {
			this.fileInfoService.deleteObserver(this);
		}
		if(instanceCount == 0 && this.fileInfoService != null) {
			this.fileInfoService.stop();
		}
	}

	@Override
	protected GroupedListAdapter createAdapter() {
		return new AppPageAdapter(appContext);
	}

	/**
	 * Starts one uninstall screen per selected package, in list order. It also queues the records
	 * for the next onResume and sums their sizes for the analytics event. Rows with a null usage
	 * or package are skipped.
	 */
	private void setSelectedApps(List<FileInfoEntry> items) {
		this.pendingUninstallApps = new ArrayList<>();
		long selectedSize = 0;
		for(FileInfoEntry item : items) {
			if(item != null && item.usage != null && item.usage.pkg != null) {
				// The record is queued right after this call whether or not an activity was found
				// for the uninstall screen.
				this.startUninstall(item.usage.pkg);
				this.pendingUninstallApps.add(item.usage);
				selectedSize += item.usage.getTotalSize();
			}
		}

		AnalyticsEvents.sendStorageCleanEvent(this.getContext(), 1, null, selectedSize, null);
	}

	/**
	 * Opens the system uninstall screen for the given package.
	 */
	private void startUninstall(String pkg) {
		// A "package:" URI with ACTION_DELETE asks the system to show its uninstall screen for
		// that package.
		Uri packageUri = Uri.fromParts("package", pkg, null);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
		try {
			// If no activity handles the intent, the failure is only logged at INFO level and the
			// loop in setSelectedApps goes on.
			this.startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			if(DebugLog.isLoggable(TAG, Log.INFO)) {
				DebugLog.debug(TAG, "activity is not found for intent " + intent, e);
			}
		}
	}

	@Override
	public void onActionClick(int actionId) {
		switch(actionId) {
		case 0:
			// Taking the checked rows here freezes what the dialog lists and uninstalls, even if
			// rows are toggled or reloaded later.
			this.checkedItems = this.collectItems(true);
			this.showDialog(1);
			break;
		}
	}

	@Override
	protected Dialog createDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case 1:
			// With no checked rows no dialog is built, and null is returned.
			if (this.checkedItems != null && this.checkedItems.size() > 0) {
				dialog = this.buildConfirmDialog();
				dialog.setOnKeyListener(ThemedAlertDialog.BACK_KEY_LISTENER);
			}
			break;
		}

		// Only the dialog's own buttons and the themed back-key listener can close it.
		if(dialog != null) {
			// Avoid closed by mistake.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}

		return dialog;
	}

	/**
	 * Reads item.usage without a null check. That holds for rows from updateAppList, which only
	 * wraps entries whose usage is non-null.
	 */
	private long totalSize(List<FileInfoEntry> items) {
		long totalSize = 0;
	    for (FileInfoEntry item : items) {
			totalSize += item.usage.getTotalSize();
		}
		return totalSize;
	}

	/**
	 * Skips null entries and entries without usage. It gives the byte total shown by the scan
	 * progress ring.
	 */
	private long sumFileInfoSize(List<AppFileInfoService.AppEntry> infos) {
		long sum = 0;
		if(infos != null && infos.size() > 0) {
		    for (AppFileInfoService.AppEntry info : infos) {
				if(info != null && info.usage != null) {
					sum += info.usage.getTotalSize();
				}
			}
		}
		return sum;
	}

	@SuppressLint("InflateParams")
    private Dialog buildConfirmDialog() {
		ThemedAlertDialog dialog = null;
		final Activity activity = this.getActivity();
		if (activity != null) {
			final List<FileInfoEntry> items = this.checkedItems;
			if(items != null) {
				ThemedAlertDialog.AlertDialogBuilder builder = new ThemedAlertDialog.AlertDialogBuilder(activity);

				View view = LayoutInflater.from(activity).inflate(R.layout.sc_app_uninstall_confirm, null);
				builder.setView(view);

				TextView cancelBtn = (TextView)view.findViewById(R.id.flat_btn_cancel);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						// dismiss the flat dialog
						dismissDialog(1);
					}
				});

				TextView okBtn = (TextView)view.findViewById(R.id.flat_btn_uninstall);
				okBtn.setOnClickListener(new View.OnClickListener() {

					@Override
                    public void onClick(View v) {
						dismissDialog(1);
						if(items != null) {
							setSelectedApps(items);
						}

					}
				});

				String caption;
				// Two or more apps use the counted title; a single app uses the singular title.
				if(items.size() > 1) {
					caption = activity.getString(R.string.sc_uninstall_confirm_title, items.size());
				} else {
					caption = activity.getString(R.string.sc_uninstall_confirm_title_single);
				}
				((TextView)view.findViewById(R.id.caption)).setText(caption);

				((TextView)view.findViewById(R.id.desc)).setText(R.string.sc_uninstall_confirm_total_size);
				((TextView)view.findViewById(R.id.totalsize)).setText(
						formatSize(appContext, totalSize(items)));

				ConfirmListAdapter adapter = new ConfirmListAdapter(activity, items);
				final ListView list = (ListView)view.findViewById(R.id.list);
				list.setAdapter(adapter);
				// The list starts visible in each new dialog, so the toggle state is reset to
				// expanded along with the maximized icon.
				listExpanded = true;

				ImageView expandIndicator = (ImageView)view.findViewById(R.id.expand_icon);
				expandIndicator.setClickable(true);
				expandIndicator.setBackgroundResource(R.drawable.expander_ic_maximized);

				expandIndicator.setOnClickListener(new View.OnClickListener() {

					@Override
                    public void onClick(View v) {
						// Each tap flips the list between GONE and VISIBLE and swaps the icon to
						// match.
						if(listExpanded) {
							list.setVisibility(View.GONE);
							v.setBackgroundResource(R.drawable.expander_ic_minimized);
							listExpanded = false;
						} else {
							list.setVisibility(View.VISIBLE);
							v.setBackgroundResource(R.drawable.expander_ic_maximized);
							listExpanded = true;
						}

					}

				});

				dialog = builder.create();
			}
		}

		return dialog;
	}

	/**
	 * Holds the byte figure sent by EmptyStateObserver to ScanListenerRegistry. update() and
	 * updateSummary each overwrite it.
	 */
	private long uninstallTotalSize;
	private long deletingSize;
	private List<AppUsageRecord> uninstallingApps;
	@Override
	public void update(Observable observable, final Object data) {
		final Runnable dataCheckTask = new Runnable() {

			@Override
			public void run() {
				AppFileInfoService.UpdateEvent e = (AppFileInfoService.UpdateEvent)data;
				if(e.type == AppFileInfoService.changeType) {
					DebugLog.debug(TAG, "alex, check data finished.");
					List<String> remaining = (List<String>)e.data;

					// Example: if uninstallingApps holds A (100 MB) and B (50 MB) and the event
					// lists only B, the sum is 50 MB and the deleting summary shows it. A package
					// listed twice is counted twice.
					long unRemainedData = 0;
					if(remaining != null && uninstallingApps != null) {
					    for (String pkg : remaining) {
						    for(AppUsageRecord app : uninstallingApps) {
							    if(app != null && TextUtils.equals(app.pkg, pkg)) {
								    unRemainedData += app.getTotalSize();
							    }
						    }
						}
					}

					// The uninstall records are dropped only after a changeType event, so other
					// event types leave them in place for a later check.
					uninstallTotalSize = unRemainedData;

					// only show the deleting state when some size was found
					if(unRemainedData != 0) {
						showDeletingState(unRemainedData);
					}

					// clear the uninstalling apps status.
					uninstallingApps = null;
				}
			}
		};

		// Reloads data and redraws the list and button; the groups get pushed by updateAppList
		// when the load finishes.
		final Runnable refreshTask = new Runnable() {

			@Override
			public void run() {
				needUpdateData = true;
				dataPending = true;
				needUpdateList = true;
				needUpdateButton = true;

				refreshViews();
			}

		};

		TaskRunner.runOnUiThread(new Runnable() {
            @Override
		    public void run() {
                if (data instanceof AppFileInfoService.UpdateEvent) {
                    dataCheckTask.run();
                } else {
                    refreshTask.run();
                }
            }
        });
	}

	/**
	 * The steps run in this order but loadData is asynchronous, so the list and button steps in
	 * the same pass still see the old rows. loadData's callback raises those flags again and
	 * refreshes without setting needUpdateData, which keeps the reload from looping.
	 */
	private void refreshViews() {
		// showScanning restarts the ring's spin on every refresh until the first load completes.
		if(!scanFinished) {
			this.showScanning();
		}

		if(needUpdateData) {
			DebugLog.debug(TAG, "alex, updating data.");

			this.loadData();
			this.needUpdateData = false;
		}

		if(this.needUpdateList) {
			this.applySortState();
			this.needUpdateList = false;
		}

		if(this.needUpdateButton) {
			this.updateUninstallButton();
			this.needUpdateButton = false;
		}

		if(this.needUpdateGroups) {
			this.updateItems(this.pageGroups);
			this.needUpdateGroups = false;
		}


		// Runs on every refresh, because toggling a row changes the selected size without touching
		// the data flags.
		this.updateSelectionSummary();
	}

	/**
	 * Sums the total size of checked rows only. Example: checked rows of 120 MB and 30 MB show a
	 * 150 MB selected summary, and no checked rows hide the view. It does nothing before
	 * pageGroups exists.
	 */
	private void updateSelectionSummary() {
		if (pageGroups != null && pageGroups.size() > 0) {
			long size = 0;
			for (ItemGroup group : pageGroups) {
			    for (Object child : group.children) {
					if (child != null && child instanceof FileInfoEntry) {
						FileInfoEntry item = (FileInfoEntry) child;
						if (item.checked) {
						    if (item.usage != null) {
								size += item.usage.getTotalSize();
							}
						}
					}
				}
			}
			if (size > 0) {
				String selText = formatSize(appContext, size);
				selText = appContext
						.getString(R.string.sc_space_indicator_selected_summary, selText);
				selectedSpaceSummary.setText(selText);
				selectedSpaceSummary.setVisibility(View.VISIBLE);
			} else {
				selectedSpaceSummary.setText("");
				selectedSpaceSummary.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns null when sortIndex is outside sortTypes.
	 */
	public Comparator<Object> getComparator() {
		Comparator<Object> comparator = null;
		if (sortTypes != null && sortTypes.length > sortIndex) {
			SortType sortType = sortTypes[sortIndex];
			switch (sortType) {
			case Sort_Size:
				comparator = new SizeComparator();
				break;
			case Sort_Date:
				comparator = new DateComparator();
				break;
			}
		}
		return comparator;
	}

	/**
	 * Attached only after the scan ends with no load pending. It reloads only when the index
	 * really changes, so a repeat callback for the current item does nothing.
	 */
	private class SortSelectionListener implements
			AdapterView.OnItemSelectedListener {

		SortSelectionListener() {
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index,
				long id) {
			boolean changed = false;
			if (sortIndex != index) {
				sortIndex = index;
				changed = true;
			}

			if (changed) {
				// Setting dataPending makes the next applySortState detach this listener until the
				// sorted data arrives.
				needUpdateData = true;
				dataPending = true;
				refreshViews();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// XXX do nothing.
		}
	}

	/**
	 * Passing true to updateSummary selects the loading text. The spinner listener is withheld
	 * while scanning or while a load is pending.
	 */
	private void applySortState() {
		if (!scanFinished) {
			this.setLoading(true);
			this.updateSummary(true);

			setSortOptions(sortLabels, sortIndex, null);
		} else {
			this.setLoading(false);
			this.updateSummary(false);

			if (dataPending) {
				setSortOptions(sortLabels, sortIndex, null);
			} else {
				setSortOptions(sortLabels, sortIndex, new SortSelectionListener());
			}
		}
	}

	@Override
	public void setSortOptions(int[] sortLabels, int sortIndex,
			AdapterView.OnItemSelectedListener l) {
		// The spinner is shown only in date-and-size mode, detected by array identity; size-only
		// mode has one option and hides it.
		boolean isList = (this.sortLabels == sortLabelsByDateSize);
		this.setSortSpinnerVisibility(isList ? View.VISIBLE : View.GONE);
		super.setSortOptions(sortLabels, sortIndex, l);
	}

	/**
	 * Wraps the service's app entries into FileInfoEntry rows, keeping each app's checked state.
	 */
	public void updateAppList(List<AppFileInfoService.AppEntry> apps) {
		// The first call creates the single selectable, non-collapsible group. Later calls reuse
		// group 0 and replace its children.
		if(this.pageGroups == null) {
			this.pageGroups = new ArrayList<ItemGroup>();
			ItemGroup group = new ItemGroup();
			group.data = new EmptyMarker();
			group.selectable = true;
			group.collapsible = false;
			this.pageGroups.add(group);
		}

		if (fileInfoService != null) {
			ItemGroup group = this.pageGroups.get(0);
			List<Object> children = new ArrayList<Object>();

			if(apps != null && group != null){
			    for (AppFileInfoService.AppEntry app : apps) {
					if(DebugLog.isLoggable(TAG, Log.DEBUG) && app != null && app.usage != null) {
						DebugLog.debug(TAG, "updateData!" + app.usage.pkg + ", " + app.label);
					}

				    if(app != null && app.usage != null) {
					    FileInfoEntry item = new FileInfoEntry(app);
					    // Maintain the item statuses.
					    for(int i=group.getChildCount() - 1; i>=0; i--) {
						    FileInfoEntry oldItem = (FileInfoEntry)group.getChildAt(i);
						    if(oldItem != null && oldItem.usage != null
								    && TextUtils.equals(oldItem.usage.pkg, app.usage.pkg)) {
							    item.checked = oldItem.checked;
						    }
					    }

					    children.add(item);
				    }
			    }
			}

			// The list is rebuilt only when the service exists; updateItems below still runs
			// either way.
			group.children.clear();
			group.addAllChildren(children);
		}

		this.updateItems(this.pageGroups);
	}

	public void loadData() {
		// The comparator and service are read on the UI thread before posting, so a later sort
		// change does not affect this load.
		final Comparator<Object> comparator = this.getComparator();
		final AppFileInfoService service = fileInfoService;

		mainHandler.post(new Runnable() {
            @Override
		    public void run() {

				if(DebugLog.isLoggable("Thread_detect", Log.DEBUG)){
					DebugLog.debug("Thread_detect", "SCUninsyallAppFragment  name="
							+Thread.currentThread().getName()+";id="+Thread.currentThread().getId());
				}
				final AppFileInfoService.Status status = service.getStatus();
				final List<AppFileInfoService.AppEntry> list = service.getAppInfos();
				// Collections.sort reorders the list returned by getAppInfos in place, using the
				// comparator captured above.
				Collections.sort(list, comparator);

				TaskRunner.runOnUiThread(new Runnable() {

					@Override
                    public void run() {
						// Only the Initilized status ends the scanning phase and fills the ring
						// with the apps' total size against the device's total storage bytes.
						if(status == AppFileInfoService.Status.Initilized) {
							scanFinished = true;

							long filesSize = sumFileInfoSize(list);
							long totalSize = StorageHelper.getStorageInfo(appContext)
									.totalBytes;
							updateScanProgress(filesSize, totalSize);
						}

						updateAppList(list);

						// Cleared before refreshing so that applySortState now attaches the sort
						// listener.
						dataPending = false;
						needUpdateButton = true;
						needUpdateList = true;
						refreshViews();
					}
				});

			}
		});
	}

	/**
	 * With checkStatus false, every child is returned whatever its checked state. Each child is
	 * assumed to be an FileInfoEntry.
	 */
	private List<FileInfoEntry> collectItems(boolean checkStatus) {
		List<FileInfoEntry> items = new ArrayList<FileInfoEntry>();
		if(this.pageGroups != null) {
		    for (ItemGroup group : this.pageGroups) {

			    if(group != null) {
				    int count = group.getChildCount();
				    for(int i=0; i<count; i++) {
					    FileInfoEntry item = (FileInfoEntry)group.getChildAt(i);
					    if(checkStatus) {
						    // Reads checked directly, so with checkStatus true every child must
						    // also be non-null.
						    if(item.checked) {
							    items.add(item);
						    }
					    } else {
						    // Ignore item check status.
						    items.add(item);
					    }
				    }
			    }
			}
		}
		return items;
	}

	/**
	 * The listener is passed only when at least one row is checked; otherwise null is passed, so a
	 * tap does not reach onActionClick.
	 */
	private void updateUninstallButton() {
		if(appContext != null) {
			String uninstallTitle = appContext.getString(R.string.uninstall_string);
			int uninstallCount = this.collectItems(true).size();
			if(uninstallCount > 0) {
				this.setPrimaryButton(uninstallTitle, this);
			} else {
				this.setPrimaryButton(uninstallTitle, null);
			}
		}
	}

	/**
	 * Shows one of three texts: loading when the argument is true, the deleting-finish text for
	 * three seconds after showDeletingState, and otherwise the size of all rows, checked or not.
	 */
	private void updateSummary(boolean backgroundFinished) {
		if(backgroundFinished) {
			this.freeUpSpaceSummary.setText(
					getString(R.string.sc_space_indicator_loading_apps_summary));

		} else if(deleting) {
			// special summary display for deleting state
			freeUpSpaceSummary.setText(appContext.getString(R.string.sc_space_indicator_deleting_finish,
					formatSize(this.appContext, deletingSize)));

		} else {
			List<FileInfoEntry> items = this.collectItems(false);
			long totalSize = StorageHelper.getStorageInfo(appContext).totalBytes;

			if(items != null && items.size() > 0) {
				// Summary for no_deleting state.

				long checkedSize = totalSize(items);
				// Overwrites the figure set by update() with the size of every listed app.
				uninstallTotalSize = checkedSize;
				DebugLog.debug("Storage_report", "mUninstallTotalSize=" + uninstallTotalSize);
				setUsedSpace(appContext, checkedSize);

				this.progressRing.setProgress(SizeFormatter.toPercent(checkedSize, totalSize));

				int percent = SizeFormatter.toPercent(checkedSize, totalSize);
				// Example: if toPercent gives 6 for the rows' size against total storage, the text
				// includes both percent and size. Below 5 only the size is shown.
				if (percent >= 5) {
					this.freeUpSpaceSummary.setText(getString(R.string.sc_space_indicator_free_up_summary_ap,
							percent,
                            formatSize(appContext, checkedSize)));
				} else {
					this.freeUpSpaceSummary.setText(getString(R.string.sc_space_indicator_free_up_summary_ap_1,
							formatSize(appContext, checkedSize)));
				}
			} else {
				// With no rows the ring is emptied and the no-apps text is shown.
				this.progressRing.setProgress(0);
				this.freeUpSpaceSummary.setText(getString(R.string.sc_space_indicator_no_apps_to_close));
			}
		}
	}

	private boolean deleting = false;
	/**
	 * A second call within three seconds does not cancel the first timer, so the earlier timer
	 * ends the deleting state first.
	 */
	private void showDeletingState(long afterDeletingSize) {
		this.deleting = true;
		this.deletingSize = afterDeletingSize;
		this.updateSummary(false);

		// clear the deleting state after 3 seconds.
		TaskRunner.postDelayed(new Runnable() {

			@Override
			public void run() {
				deleting = false;
				updateSummary(false);
			}
		}, 3000L);
	}

	/**
	 * Orders entries by total size, largest first; entries without usage go last, and ties fall
	 * back to locale-aware label order.
	 */
	private static class SizeComparator implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			int cmp = compareBySize(obj1, obj2);
			if (cmp == 0) {
				cmp = compareByName(obj1, obj2);
			}
			return cmp;
		}

		private int compareBySize(Object obj1, Object obj2) {
			int cmp = 0;
			if (hasSizeInfo(obj1) && hasSizeInfo(obj2)) {
				AppFileInfoService.AppEntry entry1 = (AppFileInfoService.AppEntry) obj1;
				AppFileInfoService.AppEntry entry2 = (AppFileInfoService.AppEntry) obj2;
				// Example: A at 300 MB and B at 100 MB give 100 - 300 < 0, so cmp is -1 and A
				// sorts before B.
				long size = entry2.usage.getTotalSize() - entry1.usage.getTotalSize();
				if (size > 0) {
					cmp = 1;
				} else if (size < 0) {
					cmp = -1;
				}
			} else if (hasSizeInfo(obj1) && !hasSizeInfo(obj2)) {
				cmp = -1;
			} else if (!hasSizeInfo(obj1) && hasSizeInfo(obj2)) {
				cmp = 1;
			}
			return cmp;
		}

		/**
		 * A missing entry or label compares as an empty string, so unlabeled entries sort before
		 * labeled ones.
		 */
		private int compareByName(Object obj1, Object obj2) {
			AppFileInfoService.AppEntry entry1 = (AppFileInfoService.AppEntry) obj1;
			AppFileInfoService.AppEntry entry2 = (AppFileInfoService.AppEntry) obj2;
			String name1 = entry1 != null && entry1.label != null ? entry1.label : "";
			String name2 = entry2 != null && entry2.label != null ? entry2.label : "";
			return Collator.getInstance(Locale.getDefault()).compare(name1,
					name2);
		}

		private boolean hasSizeInfo(Object obj) {
			return (obj instanceof AppFileInfoService.AppEntry)
					&& ((AppFileInfoService.AppEntry) obj).usage != null;
		}
	}

	/**
	 * Orders entries by last launch time ascending, so the least recently used apps come first.
	 * Entries with no usage or a zero launch time go last, and ties fall back to label order.
	 */
	private static class DateComparator implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			int cmp = compareByDate(obj1, obj2);
			if (cmp == 0) {
				cmp = compareByName(obj1, obj2);
			}
			return cmp;
		}

		private int compareByDate(Object obj1, Object obj2) {
			int cmp = 0;
			if (hasDateInfo(obj1) && hasDateInfo(obj2)) {
				AppFileInfoService.AppEntry entry1 = (AppFileInfoService.AppEntry) obj1;
				AppFileInfoService.AppEntry entry2 = (AppFileInfoService.AppEntry) obj2;
				long time = entry1.usage.lastLaunchTime - entry2.usage.lastLaunchTime;
				// Example: launch times 1000 and 5000 give -4000, so cmp is -1 and the older
				// launch sorts first.
				cmp = time > 0 ? 1 : (time < 0 ? -1 : 0);
			} else if (hasDateInfo(obj1) && !hasDateInfo(obj2)) {
				cmp = -1;
			} else if (!hasDateInfo(obj1) && hasDateInfo(obj2)) {
				cmp = 1;
			}
			return cmp;
		}

		private int compareByName(Object obj1, Object obj2) {
			AppFileInfoService.AppEntry entry1 = (AppFileInfoService.AppEntry) obj1;
			AppFileInfoService.AppEntry entry2 = (AppFileInfoService.AppEntry) obj2;
			String name1 = entry1 != null && entry1.label != null ? entry1.label : "";
			String name2 = entry2 != null && entry2.label != null ? entry2.label : "";
			return Collator.getInstance(Locale.getDefault()).compare(name1,
					name2);
		}

		private boolean hasDateInfo(Object obj) {
			return (obj instanceof AppFileInfoService.AppEntry)
					&& ((AppFileInfoService.AppEntry) obj).usage != null
					&& ((AppFileInfoService.AppEntry) obj).usage.lastLaunchTime != 0;
		}
	}

	/**
	 * While the empty view is shown, this observer listens to the storage-wide file-info
	 * observable and refreshes the empty tip. The attached flag prevents double registration and
	 * turns already-posted updates into no-ops after detach.
	 */
	private class EmptyStateObserver implements Observer {

		private Context observerContext;
		private boolean attached;
		private AllFilesInfoService fileObserver;
		private View anchorView;


		private EmptyStateObserver(Context context, View  view) {
			this.observerContext = context;
			this.anchorView = view;
		}
		private void attachObservers() {
			if (!attached) {
				attached = true;

				SCManager.getInstance(observerContext).getStorage().getFileInfo().addObserver(this);

				refreshEmptyTip(anchorView);
			}
		}

		private void detachObservers() {
			if (attached) {
				attached = false;

				SCManager.getInstance(observerContext).getStorage().getFileInfo().deleteObserver(this);
				if (fileObserver != null) {
					fileObserver.deleteObserver(this);
					fileObserver = null;
				}
			}
		}

		@Override
		public void update(Observable observable, Object data) {
			TaskRunner.postOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An update may be queued before detachObservers runs; this check makes it do
					// nothing afterwards.
					if (attached) {
						refreshEmptyTip(anchorView);
					}
				}
			});
		}

		/**
		 * Besides setting the tip, it reports uninstallTotalSize under "uninstall_app" each time
		 * it is called, on attach and on every later update.
		 */
		private void refreshEmptyTip(View v1) {
			if (emptyContainer != null) {
				TextView tip = (TextView) v1.findViewById(R.id.empty_tip);
				tip.setText(getString(R.string.sc_space_indicator_no_apps_to_close));
			}
			//只要有跳入过页面就记录
			ScanListenerRegistry.getInstance().notifyProgress("uninstall_app",uninstallTotalSize);
		}
	}

	@Override
	protected void onEmptyShown(View emptyView) {
		super.onEmptyShown(emptyView);

		// Only one observer exists while the empty view stays shown. onEmptyHidden detaches it and
		// nulls it, so the next show builds a fresh one for that view.
		if (getActivity() != null && emptyStateObserver == null) {
			this.emptyStateObserver = new EmptyStateObserver(this.getActivity(), emptyView);
			this.emptyStateObserver.attachObservers();
		}

	}

	@Override
	protected void onEmptyHidden(View emptyView) {
		super.onEmptyHidden(emptyView);

		if (emptyStateObserver != null) {
			this.emptyStateObserver.detachObservers();
			emptyStateObserver = null;
		}
	}

	private EmptyStateObserver emptyStateObserver;

	class AppPageAdapter extends GroupedListAdapter {

		public AppPageAdapter(Context context) {
			super(context);
		}

		@Override
		protected void initLayouts() {
			super.initLayouts();
			this.childLayoutRes = R.layout.sc_list_child_item_apps;
		}

		@Override
		protected void bindGroupBackground(View view, int group, int index) {
			View cv = view.findViewById(R.id.content);
			MenuUtils.setBackgroundResource(cv, R.color.white);

		}

		/**
		 * Toggles the row's check state and refreshes the button, groups and selected summary
		 * without reloading data. Clicks on a missing row are left unhandled.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
		                            int childPosition, long id) {
			boolean handled = false;
			ItemGroup group = (ItemGroup) this.getGroup(groupPosition);
			if (group != null) {

				FileInfoEntry item = (FileInfoEntry)group.getChildAt(childPosition);
				if (item != null) {
					handled = true;
					item.checked = !(item.checked);

					needUpdateButton = true;
					needUpdateGroups = true;
					refreshViews();
				}
			}
			return handled;
		}

		@Override
		@SuppressLint("SimpleDateFormat")
		protected void bindChildView(ItemGroup group, int child, ChildViewHolder holder) {
			FileInfoEntry item = (FileInfoEntry)group.getChildAt(child);
			if (item != null) {
				holder.setChecked(item.checked, null);

				long size = 0;
				if(item.usage != null) {
					size = item.usage.getTotalSize();
				}
				String strSize = formatSize(context, size);
				String summary = context.getString(R.string.sc_save_storage_usage, strSize);

				holder.setIcon(AppIconLoader.getAppIcon(context, item.usage.pkg));
				holder.setName(item.label);
				holder.setSummary1(summary);

				// The last-used line appears only in date-and-size mode and only for apps with a
				// non-zero launch time.
				if(sortTypes == sortTypesByDateSize) {
					if (item.usage != null && item.usage.lastLaunchTime != 0) {
					    String text = StorageHelper.formatLastUsed(context, item.usage.lastLaunchTime);
					    holder.setSummary2(context.getString(R.string.sc_app_date, text));
					} else {
						holder.setSummary2(null);
					}
				} else {
					holder.setSummary2(null);
				}
			}
		}

		@Override
		protected void bindGroupView(ItemGroup group, GroupViewHolder holder,
				boolean isExpanded) {
		}

	}

	/**
	 * Lists the apps being confirmed inside the uninstall dialog. It formats sizes with the
	 * application context and reuses row views through ViewHolder tags.
	 */
	static class ConfirmListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<FileInfoEntry> items;
		private Context  itemContext;

		public ConfirmListAdapter(Context context, List<FileInfoEntry> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
			this.itemContext = context.getApplicationContext();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Holds child views for one child row.
		 */
		static class ViewHolder {
			TextView nameView;
			TextView sizeView;

		}

		@SuppressLint("InflateParams")
        @Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			View v = null;
			ViewHolder holder;

			// A recycled row already carries its ViewHolder from an earlier inflate, so only new
			// rows are inflated and looked up.
			if (view == null) {
				v = this.inflater.inflate(R.layout.sc_app_uninstall_confirm_item, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) v.findViewById(R.id.appname);
				holder.sizeView = (TextView) v.findViewById(R.id.appsize);
				v.setTag(holder);
			} else {
				v = view;
				holder = (ViewHolder) v.getTag();
			}

			holder.nameView.setText(items.get(i).label);
			String size = SCPageItemFragment.formatSize(itemContext, items.get(i).usage.getTotalSize());
			holder.sizeView.setText(size);

			return v;
		}
	}

	/**
	 * Swaps the tab content for the scan layer and restarts the six-frame spin. refreshViews calls
	 * it on every pass until scanFinished.
	 */
	protected final void showScanning() {
		tabContentLayer.setVisibility(View.GONE);
		scanLayer.setVisibility(View.VISIBLE);

		final ProgressRing ring = (ProgressRing) scanLayer.findViewById(R.id.scan_progress_ring);
	
		int[] animFrames = new int[] { R.drawable.block_storage_s01,
				R.drawable.block_storage_s02, R.drawable.block_storage_s03,
				R.drawable.block_storage_s04,R.drawable.block_storage_s05,
				R.drawable.block_storage_s06 };
		ring.setAnimFrames(animFrames);
		ring.startSpin();
	}

	/**
	 * Stops the spin and shows the loaded size as a percent of total storage. An empty list goes
	 * straight to the empty container. Otherwise the dismiss animation plays after the
	 * scan_done_wait_timeout delay.
	 */
	protected final void updateScanProgress(long loadedSize, long totalSize) {
		final ProgressRing ring = (ProgressRing) scanLayer
				.findViewById(R.id.scan_progress_ring);

		if (ring.isSpinning()) {
			ring.stopSpin();
		}

		int percent = SizeFormatter.toPercent(loadedSize, totalSize);
		ring.setProgress(percent);

		TextView tip = (TextView) scanLayer.findViewById(R.id.scan_tip);
		String size = formatSize(appContext, loadedSize);
		String tipText = appContext.getString(R.string.sc_scan_summary,
				percent, size);
		tip.setText(tipText);

		if (isEmptyState()) {
			scanLayer.setVisibility(View.GONE);
			emptyContainer.setVisibility(View.VISIBLE);
		} else {
			// Display the scanning result shortly.
			long delayDismiss = appContext.getResources().getInteger(
					R.integer.scan_done_wait_timeout);
			scanLayer.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The delayed task checks appContext before loading the animation.
					if (appContext != null) {
						Animation scanAnim = AnimationUtils.loadAnimation(
								appContext, R.anim.dismiss_scan_ring);
						scanAnim.setAnimationListener(SCUninstallAppFragment.this.new ScanAnimationListener());
						ring.startAnimation(scanAnim);
					}
				}
			}, delayDismiss);
		}
	}
}
