/*
 * Shows the apps ranked as battery drains in a horizontal list and lets a tap stop the chosen app.
 * On each resume a worker thread loads the ranking, sums each item's getUid() value into
 * totalEstimate, reports that to HogAppDataManager and hands the list to rankHandler, which
 * filters it and fills the adapter. A tap takes one of three paths: a direct AppUtils.forceStop,
 * an accessibility script shown under a ForceStopOverlay, or the system app-details screen with an
 * optional floating window and toast. During the accessibility path the fragment serves as the
 * overlay's ForceStopCallback, keeping its session state in forceStopState, pendingApp and two
 * flags. It also stores the battery level under the battery_level key whenever a level arrives.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.accessibility.battery.Constants;
import com.elmetor.accessibility.script.ScriptCallback;
import com.elmetor.accessibility.utilities.ForceStopManager;
import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopCallback;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopOverlay;
import com.elmetor.battery.accessibilityimpl.ui.ForceStopViewStore;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.batteryadvisor.adapter.AppRankAdapter;
import com.zenrivio.batteryadvisor.ga.GAReports;
import com.zenrivio.batteryadvisor.rank.AppPowerUsage;
import com.zenrivio.batteryadvisor.rank.BatteryHogRanker;
import com.zenrivio.batteryadvisor.rank.BatteryInfo;
import com.zenrivio.batteryadvisor.rank.DrainInfoSource;
import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationUtils;
import com.zenrivio.batteryadvisor.rank.utils.RoundingUtils;
import com.zenrivio.batteryadvisor.service.FloatWinService;
import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.batteryadvisor.view.FloatWindowManager;
import com.zenrivio.batteryoptimizer.event.AppEventHub;
import com.zenrivio.batteryoptimizer.event.HogAppDataManager;
import com.zenrivio.apptime.extend.AppUtils;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.res.battery.R;
import com.zenrivio.utils.BatteryMonitor;
import com.zenrivio.utils.BatteryStatusManager;
import com.zenrivio.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registered as a BatteryStatusManager listener in onViewCreated and removed in onDestroy, so
 * battery callbacks arrive only between those two calls.
 */
public class HorizontalRankFragment extends Fragment implements ForceStopCallback, BatteryMonitor.BatteryListener {

	private List<AppPowerUsage> rankItems;
	private AppRankAdapter adapter;
	private DrainInfoSource rankSource;
	private BatteryInfo batteryInfo;
	private HorizontalListView rankList;
	/**
	 * Accumulates, per overlay session, either the stopped app's minutes or its CPU percent, and
	 * getCountText reads it to build the overlay message.
	 */
	private VerticalRankFragment.ForceStopCounter forceStopState;
	private Context context;
	private final int updateMessageId = 1;
	/**
	 * Row handed to the accessibility script; onPackageClosed counts a closed package only when it
	 * matches this row, and each accessibility tap overwrites it.
	 */
	AppPowerUsage pendingApp;
	/**
	 * Bound to the main looper, so runnables posted from script callbacks on other threads show,
	 * check and dismiss the overlay on the UI thread.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Stores the intent's level extra, defaulting to 0 when absent, under the same battery_level
	 * key that onBatteryChanged and onBatteryInfo write.
	 */
	private BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			int batteryLevel = intent.getIntExtra("level", 0);

			ActionRecorder.setInt(HorizontalRankFragment.this.context.getApplicationContext(), "battery_level", batteryLevel);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_horizontal_rank, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// Every later use of context, including the loader thread and the callbacks, depends on
		// this assignment, which happens only here.
		context = getActivity().getApplicationContext();
		rankSource = new BatteryHogRanker();
        BatteryStatusManager.getInstance(context).addListener(this);

		rankList = (HorizontalListView) view.findViewById(R.id.hlv_ranklist);
		adapter = new AppRankAdapter(context);
		rankList.setAdapter(adapter);
		batteryInfo = new BatteryInfo(context);
		batteryInfo.setMinPercent(0.01);
		rankList.setItemClickListener(new HorizontalListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id, MotionEvent event) {

				// SHOW_TUTORIAL ends the tap; PERFORM_OPERATION falls through to default, so it
				// and every other result go on to stop the app.
				switch(BAAccessibilityManager.getInstance().resolveTutorialAction(getActivity(), AccessibilityGA.TRIGGERS.BATTERY_MAIN_SCREEN, false)) {
					case SHOW_TUTORIAL:
						DebugLog.debug("HorizontalRankFragment", "Show tutorial");
						return;
					case PERFORM_OPERATION:
						DebugLog.debug("HorizontalRankFragment", "PERFORM_OPERATION");
					default:
						break;
				}
				
				// rankItems is replaced together with the rows on screen, so the position indexes
				// the list the user sees.
				AppPowerUsage rankRow = rankItems.get(position);
				Map<String, Boolean> stopapps = new HashMap<String, Boolean>();
				stopapps.put(rankRow.getPackageName(), false);
				// The first path applies when AppUtils.isSystemApp(context) is true; otherwise
				// accessibility is used if enabled, and the app-details screen is the fallback.
				if (AppUtils.isSystemApp(context)) {
					GAReports.reportHogAppsSelection(context, 1, stopapps, "System Permissions");
					try {
						AppUtils.forceStop(context, rankRow.getPackageName());
						int saveTime = rankRow.getUid();
						// The stop is published only for a positive value, so rows with 0 or less
						// reach the hub no further.
						if (saveTime > 0) {
							AppEventHub.getInstance().publish(rankRow.getPackageName(), rankRow.getUid());
						}
						// Only the first row with a matching package name is removed, so a
						// duplicate entry for the same package stays in the list.
						for (Iterator<AppPowerUsage> iterator = rankItems.iterator(); iterator.hasNext(); ) {
							AppPowerUsage pkg = iterator.next();
							if (rankRow.getPackageName().equals(pkg.getPackageName())) {
								iterator.remove();
								break;
							}
						}
						// This subtracts the stopped app's minutes from the total and keeps the rest, so
						// a total of 90 minus an app's 30 reports 60, and a next app's 20 then 40.
						HogAppDataManager.getInstance().updateExtension((totalEstimate -= rankRow.getUid()), rankItems.size());
						adapter.setRanks(rankItems);
						// The adapter is set again before notifying, which rebuilds the horizontal
						// list from the shortened rankItems.
						rankList.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} catch (Exception exception) {
						DebugLog.debugThrowable("HorizontalRankFragment","horizontalListView.setItemClickListener", exception);
					}
				} else if (BAAccessibilityManager.getInstance().isAccessibilityEnabled(context)) {
					GAReports.reportHogAppsSelection(context, 1, stopapps, "Accessibility");
					pendingApp = rankRow;
					runForceStopScript(rankRow.getPackageName());
				} else {
					GAReports.reportHogAppsSelection(context, 1, stopapps, "Standard");
					// These extras for FloatWinService are built before the details screen opens;
					// the cpu text rounds getCpuPercent() to two places.
					String cpu = String.format(context.getResources().getString(R.string.rank_cpu_percent), String.format(context.getResources().getString(R.string.text_with_percent), RoundingUtils.roundTo(rankRow.getCpuPercent(), 2)));
					String battery = String.format(context.getResources().getString(R.string.rank_battery_percent), String.format(context.getResources().getString(R.string.text_with_percent), rankRow.getCpuPercent()));
					double rating = rankRow.getCpuTime();
					ApplicationUtils.showAppDetails(context, rankRow.getPackageName());
					boolean floatwindow = context.getResources().getBoolean(R.bool.show_floating_view_for_stop_hog_app);
					if (floatwindow) {
						Intent floatservice = new Intent(context, FloatWinService.class);
						floatservice.putExtra("packagename", rankRow.getPackageName());
						floatservice.putExtra("cpu", cpu);
						floatservice.putExtra("Battery", battery);
						floatservice.putExtra("rating", rating);
						floatservice.putExtra("appname", ApplicationUtils.getAppName(context, rankRow.getPackageName()));
						floatservice.putExtra("extend_time", rankRow.getUid());
						floatservice.putExtra("origin", "home");
						context.startService(floatservice);
					}
					boolean showtoast = context.getResources().getBoolean(R.bool.show_toast_for_stop_hog_app);
					if (showtoast) {
						int saveTime = rankRow.getUid();
						// The app is not yet stopped on this path, so the value is only set as
						// pending on the hub rather than published.
						AppEventHub.getInstance().setPending(rankRow.getPackageName(), saveTime);
						showEstimateToast(saveTime);
					}
				}
				if(getActivity() == null) {
					return;
				}
			}
		});
	}

	@SuppressLint("ShowToast")
    protected void showEstimateToast(int time) {

		String text = "";
		// Only exactly 0 picks the no-estimate text; any other value, for example 45, goes through
		// DurationFormatter.formatMinutes(45) into popup_float_window_text1.
		if (time == 0) {
			text = context.getResources().getString(R.string.popup_float_window_text_no_estimate);
		} else {
			String timeString = DurationFormatter.formatMinutes(time);
			text = context.getResources().getString(R.string.popup_float_window_text1, timeString);
		}

		Toast toast = ToastUtils.makeToast(context, Html.fromHtml(text), Toast.LENGTH_LONG);
		// The toast is built now but shown through TaskRunner 1000 ms later, not at once.
		TaskRunner.postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.show();
			}
		}, 1000);
	}


    /**
     * Sum of getUid() over the loaded rank items. It is written on the loader thread, and a tap
     * that stops an app takes that app's minutes off it.
     */
    private int totalEstimate = 0;
	private void loadRankList() {

		new Thread() {
			public void run() {

				// Until this flag is stored, each load waits 2000 ms first; an interrupted sleep
				// skips storing it, so the next load waits again.
				final boolean isFirstLaunch = ActionRecorder.getBoolean(context, "fist_lanuch_hog_apps");
				if (!isFirstLaunch) {
					try {
						Thread.sleep(2000);
						ActionRecorder.setBoolean(context, "fist_lanuch_hog_apps", true);
					} catch (InterruptedException e) {
						DebugLog.errorThrowable("HorizontalRankFragment", "getBatteryStats", e);
					}
				}
				// This runs on the worker thread, so getDrainInfos is kept off the UI thread.
				List<AppPowerUsage> items = rankSource.getDrainInfos(context);
				// When the list is empty, the extension is reset to 0/0 and no update message is
				// sent. The list on screen keeps its old contents, and so does rankItems, which a
				// tap on those rows reads.
				if (items == null || items.isEmpty()) {
					HogAppDataManager.getInstance().updateExtension(0, 0);
					return;
				}

				// Reset before summing so repeated loads don't pile up: items valued 30, 0 and 15
				// give 45, whatever the previous load left.
				totalEstimate = 0;
				for (AppPowerUsage app : items) {
					totalEstimate += app.getUid();
				}

				// The total and count are taken from the unfiltered list, before rankHandler
				// removes any rows.
				HogAppDataManager.getInstance().updateExtension(totalEstimate, items.size());
				// Filtering and adapter changes happen on the handler's thread, not on this worker
				// thread. The new list goes with the message and becomes rankItems there, once
				// filtered, together with the rows.
				rankHandler.obtainMessage(updateMessageId, items).sendToTarget();
			}
		}.start();

	}

	/**
	 * Built with no looper argument, so it runs on the looper of the thread that constructed the
	 * fragment, where the adapter is also touched.
	 */
	private Handler rankHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case updateMessageId:
				// Messages arriving after the activity is gone or finishing are dropped, leaving
				// the old rows in place.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				List<AppPowerUsage> items = (List<AppPowerUsage>) msg.obj;
				List<String> packageNames = ApplicationUtils.getInstalledPackageNames(context);
				// If the installed package list is null, nothing is filtered and neither rankItems
				// nor the adapter is updated.
				if (packageNames != null) {
					// Three checks each drop a row: a process ApplicationUtils.isSafeProcess
					// accepts, a package missing from the installed list, or a package the third
					// ApplicationUtils check flags.
					for (Iterator<AppPowerUsage> iterator = items.iterator(); iterator.hasNext();) {
						AppPowerUsage app = iterator.next();
						String packageName = app.getPackageName();
						if (ApplicationUtils.isSafeProcess(context, app.getPid(), packageName)) {
							iterator.remove();
							continue;
						}
						if (!packageNames.contains(packageName)) {
							iterator.remove();
							continue;
						}
						if (ApplicationUtils.isMcafeeApp(packageName)) {
							iterator.remove();
							continue;
						}
					}
					// Assigned only after filtering, so tap positions index the same list the
					// adapter shows.
					rankItems = items;
					adapter.setRanks(rankItems);
					rankList.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {

		super.onResume();
        // A floating window left from the details path is dismissed when the user comes back to
        // this screen.
        if (FloatWindowManager.isShowing()) {
			FloatWindowManager.dismiss(context.getApplicationContext());
		}

		// Called on every resume, so returning to the screen, for instance after the details path,
		// starts a fresh load and filter.
		loadRankList();
		getActivity().getApplicationContext().stopService(
				new Intent(getActivity().getApplicationContext(), FloatWinService.class));
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {
        // Undoes the addListener call made in onViewCreated.
        BatteryStatusManager.getInstance(context).removeListener(this);

		super.onDestroy();
	}

    @Override
    public void onBatteryChanged() {

        // Reads the level from the manager's current info instead of a parameter, then stores it
        // under the shared key.
        int batteryLevel = BatteryStatusManager.getInstance(context.getApplicationContext()).getBatteryInfo().level;
        ActionRecorder.setInt(context.getApplicationContext(), "battery_level", batteryLevel);
    }

    @Override
    public void onBatteryInfo(BatteryMonitor.BatteryInfo2 batteryInfo) {

        int batteryLevel = batteryInfo.level;
        ActionRecorder.setInt(context.getApplicationContext(), "battery_level", batteryLevel);
    }

	private void showAccessibilityOverlay(final String pkg) {

		// An empty package name posts nothing, so no overlay appears.
		if(!TextUtils.isEmpty(pkg) && uiHandler != null){
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try{
						// An overlay already stored under the BATTERY id is reused; a new one gets
						// this fragment as its callback and is stored for the dismiss step in
						// onDone.
						ForceStopOverlay overlay = (ForceStopOverlay)ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.BATTERY);
						if( overlay == null) {
							overlay = new ForceStopOverlay(getActivity().getApplicationContext(), pkg, HorizontalRankFragment.this);
							ForceStopViewStore.getInstance().putValue(Constants.FORCESTOPVIEW_ID.BATTERY, overlay);
						}

						overlay.show();

						Activity activity = getActivity();
						// The activity's intent is attached only while the fragment still has an
						// activity.
						if(activity != null)
							overlay.setRestartIntent(activity.getIntent());
					} catch (Exception e) {
						DebugLog.debugThrowable("HorizontalRankFragment","Exception " , e);
					}
				}
			});
		}
	}
	
	private void runForceStopScript(final String finalPkg) {

		if(TextUtils.isEmpty(finalPkg)) {
			DebugLog.info("HorizontalRankFragment","Emptry pkgName");
			return;
		}
		final ArrayList<String> packageList = new ArrayList<String>();
		packageList.add(finalPkg);
		
		// Checked again here, so the script and overlay run only when accessibility is enabled at
		// this moment.
		if(BAAccessibilityManager.getInstance().isAccessibilityEnabled(context)){
			/* Here code for Accessibility - Enabled users*/
			DebugLog.debug("HorizontalRankFragment","it is enabled and perform operation");
			if(packageList.isEmpty()) {
				DebugLog.debug("HorizontalRankFragment","Package List is empty");
				return;
			}

			// The overlay is posted before the script starts, so onOverlayShown can create
			// forceStopState before onResult reaches onPackageClosed.
			showAccessibilityOverlay(packageList.get(0));
			try {
				ForceStopManager.forceStopPackages(context, packageList, new ScriptCallback<String>() {

				@Override
				public void onDone(boolean isFinished){

					DebugLog.debug("HorizontalRankFragment","onExecutionFinished");
					if(uiHandler != null){
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								int delay = 10;
								try{
									ForceStopOverlay overlay = (ForceStopOverlay)ForceStopViewStore.getInstance().getValue(Constants.FORCESTOPVIEW_ID.BATTERY);

									if(overlay != null) {
										// A passing checkPending dismisses after 10 ms; a failing
										// one keeps the overlay up for 4000 ms.
										boolean isResult = overlay.checkPending();
										if(!isResult)
											delay = 4000;

										overlay.scheduleDismiss(uiHandler, Constants.FORCESTOPVIEW_ID.BATTERY, delay);
									}
								} catch (Exception e) {}
							}
						});
					}
				}
				
				@Override
				public void onStart(){
					
					DebugLog.debug("HorizontalRankFragment", "onExecutionStarted");
				}
				
				@Override
				public void onResult(String pkg){
					
					DebugLog.debug("HorizontalRankFragment","onResult " + pkg);
					// Each package the script reports is passed on, and onPackageClosed ignores
					// any that don't match pendingApp.
					onPackageClosed(pkg);
				}
			});
			} catch(Exception ex){
				DebugLog.errorThrowable("HorizontalRankFragment", "Exception ex ", ex);
				return;
			}
			
        }
	}

	@Override
	public String getCountText() {

		StringBuilder sb = new StringBuilder();
		// A positive countTime shows the cleanup message with the formatted minutes; otherwise the
		// CPU variant is followed by a space and no number.
		if(forceStopState.countTime > 0){
			sb.append(context.getString(R.string.battery_cleanup_msg));
			sb.append(" ");
			sb.append(DurationFormatter.formatMinutes(forceStopState.countTime));
		}else {
			sb.append(context.getString(R.string.battery_cleanup_msg_cpu));
			sb.append(" ");
		}
		sb.append("\n");
		DebugLog.debug("HorizontalRankFragment","ForceStop getSuccessMessage " + sb.toString());
		return sb.toString();
	}

	@Override
	public String getResultText() {

		return null;
	}

	@Override
	public int getResultIcon() {

		return R.drawable.block_battery_s03;
	}

	@Override
	public void onPackageClosed(String packageClosed) {

		// Script results that arrive with no pending tap, or with an empty name, change nothing.
		if (pendingApp == null || TextUtils.isEmpty(packageClosed))
			return;
		if (pendingApp.getPackageName().equals(packageClosed)) {
			DebugLog.debug("HorizontalRankFragment", "ForceStop packageClosed " + packageClosed);
			int saveTime = pendingApp.getUid();

			// A value of 0 or less counts the app's CPU percent; a positive value, such as 30,
			// adds 30 to countTime and is also published to the hub.
			if (saveTime <= 0) {
				// estimate=0, add cpu percent
				forceStopState.addCpuPercent(pendingApp.getCpuPercent());
			} else {
				// estimate>0, add count time
				forceStopState.addCountTime(saveTime);

                AppEventHub.getInstance().publish(pendingApp.getPackageName(), pendingApp.getUid());
			}
			// Set only when the pending package matches; hasPendingItems then reports true.
			allAppsClosed = true;
		}
	}

	/**
	 * Read by the overlay through hasPendingItems.
	 */
	boolean allAppsClosed = false;
	/**
	 * Set by onCancel, cleared at each overlay start, and read through isFinished.
	 */
	boolean forceStopDone = false;


	
	@Override
	public void onOverlayShown() {

		// The counter is created anew for each force-stop session and cleared in onOverlayRemoved.
		// Calls made outside a session would hit a null counter.
		forceStopState = new VerticalRankFragment.ForceStopCounter();
		// Clears a cancel left by an earlier session so the new overlay doesn't start out
		// finished.
		forceStopDone = false;
	}

	@Override
	public void onOverlayRemoved() {

		// After this, getCountText and onPackageClosed calls for a positive or zero value would
		// find no counter until the next onOverlayShown.
		forceStopState = null;
	}

	@Override
	public String getCountMessage() {

		StringBuilder sb = new StringBuilder();
		// The count is always formatted as 1, since each tap sends one package to the script.
		sb.append(String.format(context.getString(R.string.stopped_apps_count), 1));
		DebugLog.debug("HorizontalRankFragment","ForceStop getAppClosedCount " + sb.toString());
		return sb.toString();
	}


	@Override
	public boolean hasPendingItems() {

		DebugLog.debug("HorizontalRankFragment","ForceStop isAllAppClosed " + allAppsClosed);
		return allAppsClosed;
	}

	@Override
	public void onCancel() {

		// Marks the session done; isFinished returns true until the next onOverlayShown.
		forceStopDone = true;
	}


	@Override
	public boolean isFinished() {

		return forceStopDone;
	}

	@Override
	public String getTitle() {

		return "BATTERY";
	}
}
