/*
 * Drives the memory-clean screen: a gauge and text for memory use, a horizontal list of killable
 * apps and a clean button, all fed by the ProcessKiller singleton. A load runs on a background
 * executor in the order showLoading, recreateAdapter, hideLoading. The loading and pendingRefresh
 * flags let only one load run at a time, and a request made during a load triggers one more.
 * ProcessKiller calls back through the clean-state and memory-status listeners, which are
 * registered in onResume and removed in onPause, and both paths end in updateUi, which posts view
 * changes to the UI thread. Tapping an app kills its processes and drops it from the list.
 */
package com.zenrivio.mc.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanMemState;
import com.zenrivio.cleaner.memory.ProcessKiller.CleanResult;
import com.zenrivio.cleaner.memory.ProcessKiller.KillableProcess;
import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.mc.data.MemCleanManager;
import com.zenrivio.reporting.ReportManager;
import com.zenrivio.resources.mc.R;
import com.zenrivio.utils.AppIconLoader;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.HorizontalListView;
import com.ixsarix.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MCMainFragment extends SubPaneFragment implements
		ProcessKiller.CleanStateListener, ProcessKiller.MemoryStatusListener, HorizontalListView.OnItemClickListener {

	private VerticalProgressView memGauge;
	private HorizontalListView appList;
	private TextView percentText;
	private TextView summaryText;
	private View emptyPanel;
	private View loadingPanel;
	private Button cleanButton;
	private RunningAppAdapter adapter;
	/**
	 * True while a load is in flight. startUpdate claims it with compareAndSet, and hideLoading
	 * releases it.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);
	/**
	 * Set when startUpdate is called during a load, so hideLoading knows to start another.
	 */
	private AtomicBoolean pendingRefresh = new AtomicBoolean(false);
	/**
	 * Delay in milliseconds before scheduleClean asks ProcessKiller for scheduleIdleReset.
	 */
	private final int scanDelay = 800;
	/**
	 * Duration handed to animateProgress on the gauge.
	 */
	private final int animDuration = 1200;

	public MCMainFragment() {
		super();
	}

	@Override
	protected void onInitialize(Context context) {
		super.onInitialize(context);
		this.title = context.getString(R.string.feature_mc);
		this.layoutResId = R.layout.mc_main;
		adapter = new RunningAppAdapter(context);
	}

	@Override
	public void onPause() {
		// Listeners are removed before the fragment pauses, so callbacks stop touching views that
		// may go away.
		ProcessKiller.getInstance(getActivity()).removeCleanStateListener(this);
		ProcessKiller.getInstance(getActivity()).removeMemoryStatusListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		CleanMemState state = ProcessKiller.getInstance(getActivity()).getCleanState();
		// Only an idle killer triggers a fresh scan of apps. During or just after a clean, the
		// current state is redrawn without reloading the list.
		if (CleanMemState.Idle == state) {
			startUpdate();
		} else {
			refreshUi();
		}
		ProcessKiller.getInstance(getActivity()).addCleanStateListener(this);
		ProcessKiller.getInstance(getActivity()).addMemoryStatusListener(this);
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		memGauge = (VerticalProgressView) view.findViewById(R.id.mem_status);
		loadingPanel = view.findViewById(R.id.loading_panel);
		emptyPanel = view.findViewById(R.id.empty_panel);
		appList = (HorizontalListView) view.findViewById(R.id.HorizontalList);
		cleanButton = (Button) view.findViewById(R.id.mem_clean);
		percentText = (TextView) view.findViewById(R.id.mem_percent_tip);
		summaryText = (TextView) view.findViewById(R.id.mem_clean_finish_summary);
		// Clicks are ignored while a clean is running. The timestamp is saved and listeners are
		// notified before cleanUp starts.
		cleanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CleanMemState state = ProcessKiller.getInstance(getActivity()).getCleanState();
				if (state != CleanMemState.Cleaning) {
					MemCleanManager.getInstance(getActivity()).saveLastCleanTime(System.currentTimeMillis());
					ProcessKiller.getInstance(getActivity()).cleanUp();
					ReportManager reportMgr = ReportManager.getInstance();
					reportMgr.trackEvent(getString(R.string.ga_category_memoryclean), getString(R.string.ga_action_memoryclean),
							getString(R.string.ga_label_memoryclean_optimize), 0);
					if (DebugLog.isLoggable("MCMainFragment", Log.DEBUG)) {
						DebugLog.debug("MCMainFragment", "ga:" + getString(R.string.ga_category_memoryclean) + ","
								+ getString(R.string.ga_action_memoryclean) + "," + getString(R.string.ga_label_memoryclean_optimize));
					}
				}
			}
		});

		appList.setItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
		ReportManager reportMgr = ReportManager.getInstance();
		reportMgr.trackEvent(getString(R.string.ga_category_memoryclean), getString(R.string.ga_action_memoryclean),
				getString(R.string.ga_label_memoryclean_open), 0);
		if (DebugLog.isLoggable("MCMainFragment", Log.DEBUG)) {
			DebugLog.debug("MCMainFragment", "ga:" + getString(R.string.ga_category_memoryclean) + "," + getString(R.string.ga_action_memoryclean)
					+ "," + getString(R.string.ga_label_memoryclean_open));
		}
	}

	/**
	 * The branch is chosen from the state ProcessKiller reports when the runnable runs. The result
	 * argument is used only by the CleanFinishPre branch.
	 */
	private void updateUi(final CleanMemState newState, final CleanResult result) {
		TaskRunner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Activity host = getActivity();
				// The fragment may be detached by the time the posted runnable runs, so nothing is
				// touched without a host.
				if (null != host) {
					final int percent = ProcessKiller.getInstance(host).getMemoryPercent();
					CleanMemState state = ProcessKiller.getInstance(host).getCleanState();
					if (CleanMemState.Idle == state) {
						cleanButton.setEnabled(true);
						memGauge.setProgress(percent);
						percentText.setText(getString(R.string.mc_memory_used, percent));
						PhoneUtils.setDrawables(percentText, 0, 0, 0, 0);
						summaryText.setVisibility(View.INVISIBLE);
						// With no apps listed, the empty panel replaces the list.
						if (adapter.getCount() <= 0) {
							emptyPanel.setVisibility(View.VISIBLE);
						} else {
							emptyPanel.setVisibility(View.INVISIBLE);
						}
					} else if (CleanMemState.CleanFinished == state) {
						cleanButton.setEnabled(true);
						memGauge.animateProgress(percent, animDuration);
						Resources content = host.getResources();
						// Masking drops the alpha byte so %06X prints exactly six hex digits, for
						// example 0xFF00AA00 becomes "00AA00".
						int color = content.getColor(R.color.text_safe) & 0xffffff;
						String safeText = String.format("<font color=\"#%06X\">%s</font>", color, getString(R.string.mc_memory_clean_finished));
						percentText.setText(Html.fromHtml(safeText));
						PhoneUtils.setDrawables(percentText, R.drawable.ic_safe, 0, 0, 0);
						summaryText.setVisibility(View.VISIBLE);
					} else if (CleanMemState.CleanFinishPre == state) {
						cleanButton.setEnabled(false);
						Resources content = host.getResources();
						int color = content.getColor(R.color.text_safe);
						// The freed amount is shown only above 1 MB. Otherwise percentText keeps
						// whatever it showed before.
						if (null != result && result.freedMb > 1) {
							String decoratedText = String.format("<font color=\"#%06X\">%s</font>", color & 0xffffff, getString(R.string.mc_memory_clean_result, result.freedMb));
							percentText.setText(Html.fromHtml(decoratedText));
							PhoneUtils.setDrawables(percentText, R.drawable.ic_safe, 0, 0, 0);
						}
						// The list is cleared here because the clean removed those apps.
						// scheduleClean then moves the killer back toward idle after scanDelay.
						adapter.clear();
						adapter.notifyDataSetChanged();
						emptyPanel.setVisibility(View.VISIBLE);
						summaryText.setVisibility(View.VISIBLE);
						scheduleClean();
					} else if (CleanMemState.Cleaning == state) {
						cleanButton.setEnabled(false);
						percentText.setText(getString(R.string.mc_memory_clean_inprogress));
						PhoneUtils.setDrawables(percentText, 0, 0, 0, 0);
					}
				}
			}
		});
	}

	/**
	 * The state read here only decides the call. updateUi reads the state again on the UI thread.
	 */
	private void refreshUi() {
		Activity host = getActivity();
		if (null != host) {
			Context appContext = host.getApplicationContext();
			ProcessKiller killer = ProcessKiller.getInstance(appContext);
			CleanMemState state = killer.getCleanState();
			updateUi(state, null);
		}
	}

	/**
	 * Runs on the background handler, not the UI thread. It skips the reset if the fragment has
	 * been detached by then.
	 */
	private void scheduleClean() {
		BackgroundExecutors.getBackgroundHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(DebugLog.isLoggable("Thread_detect", Log.DEBUG))
					DebugLog.debug("Thread_detect", "WSDeviceReceiver 2 name=" + Thread.currentThread().getName() + ";id="+ Thread.currentThread().getId() );
				
				FragmentActivity host = getActivity();
				if (null != host) {
					ProcessKiller.getInstance(host).scheduleIdleReset();
				}
			}
		}, scanDelay);
	}

	/**
	 * Builds and fills a new adapter on the background thread. It is not attached to the list
	 * until hideLoading sets it, so the visible list never sees a half-loaded adapter.
	 */
	private void recreateAdapter() {
		FragmentActivity host = getActivity();
		if (null != host) {
			adapter = new RunningAppAdapter(host);
			adapter.reload();
		}
	}

	/**
	 * Detaches the adapter and disables the list while a new one is built, and shows the loading
	 * panel in place of the empty panel.
	 */
	private void showLoading() {
		TaskRunner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentActivity host = getActivity();
				if (null != host) {
					summaryText.setVisibility(View.INVISIBLE);
					int freePercent = ProcessKiller.getInstance(host).getMemoryPercent();
					memGauge.animateProgress(freePercent, animDuration);
					percentText.setText(getString(R.string.mc_memory_used, freePercent));
					PhoneUtils.setDrawables(percentText, 0, 0, 0, 0);
					cleanButton.setEnabled(false);
					appList.setAdapter(null);
					appList.setEnabled(false);
					emptyPanel.setVisibility(View.INVISIBLE);
					loadingPanel.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Called on the background thread at the end of a load.
	 */
	private void hideLoading() {
		/*
		 * a refresh was requested while loading, so load again
		 */
		if (pendingRefresh.get()) {
			// The flag is released before startUpdate so its compareAndSet can succeed and start
			// the next load right away. The UI update is skipped because that load will redo it.
			loading.set(false);
			startUpdate();
		} else {
			TaskRunner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				  // Re-checking pendingRefresh here catches a request that arrived after the check
				  // above but before this runnable ran.
				  loading.set(false);
				  if (pendingRefresh.get()) {
				  	startUpdate();
				  }
				  appList.setAdapter(adapter);
					cleanButton.setEnabled(true);
					// An empty result leaves the list disabled, as showLoading set it.
					if (adapter.getCount() <= 0) {
						emptyPanel.setVisibility(View.VISIBLE);
					} else {
						appList.setEnabled(true);
					}
					loadingPanel.setVisibility(View.INVISIBLE);

					FragmentActivity host = getActivity();
					if (null != host) {
						// The percentage is refreshed before it is read, so the gauge reflects
						// memory after the scan.
						ProcessKiller.getInstance(host).refreshMemoryPercent();
						int memPercent = ProcessKiller.getInstance(host).getMemoryPercent();
						memGauge.setProgress(memPercent);
						percentText.setText(getString(R.string.mc_memory_used, memPercent));
					}
				}
			});

		}
	}

	/**
	 * Example: onResume fires during a load, so compareAndSet fails and pendingRefresh becomes
	 * true. When that load ends, hideLoading sees the flag and starts one more load.
	 */
	private void startUpdate() {
		if (!loading.compareAndSet(false, true)) {
			pendingRefresh.set(true);
		} else {
			BackgroundExecutors.submitWithPriority(new Runnable() {
				
				@Override
				public void run() {
					if(DebugLog.isLoggable("Thread_detect", Log.DEBUG))
						DebugLog.debug("Thread_detect", "updateLoadingUI  name=" + Thread.currentThread().getName() + ";id="+ Thread.currentThread().getId() );
					// Cleared at the start of the run, so only requests made during this load
					// cause another one.
					pendingRefresh.set(false);
					MCMainFragment.this.showLoading();
					MCMainFragment.this.recreateAdapter();
					MCMainFragment.this.hideLoading();
					
				}
			}, 1);
		}
	}

	/**
	 * Forwards the killer's result so the CleanFinishPre branch can show the freed amount.
	 */
	@Override
	public void onCleanStateChanged(CleanMemState state, CleanResult result) {
		updateUi(state, result);
	}

	/**
	 * Backs the horizontal list with KillableProcess entries, capped at maxItems by
	 * getKillableProcesses.
	 */
	class RunningAppAdapter extends BaseAdapter {
		class ViewHolder {
			View detailView;
			TextView nameView;
		}

		private LayoutInflater inflater;

		private List<KillableProcess> items;

		private Context context;
		
		private final int maxItems=1000;

		public RunningAppAdapter(Context context) {
			// Only the application context is kept, for inflating views and loading icons.
			this.context = context.getApplicationContext();
			this.inflater = LayoutInflater.from(this.context);
			this.items = new ArrayList<KillableProcess>();
		}

		/**
		 * Replaces the list reference instead of filling the existing list.
		 */
		public void reload() {
			items = ProcessKiller.getInstance(context).getKillableProcesses(maxItems);
		}

		public void removeItem(int which) {
			items.remove(which);
		}

		public void clear() {
			items.clear();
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

		@SuppressLint({ "InflateParams", "NewApi" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// A new view is inflated only when no recycled view is offered. Recycled views reuse
			// the ViewHolder stored in their tag.
			if (null == convertView) {
				view = inflater.inflate(R.layout.running_app_list_item, null);
				holder = new ViewHolder();
				holder.detailView = view.findViewById(R.id.detail);
				holder.nameView = (TextView) view.findViewById(R.id.name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}
			// Expects each entry to have at least one process with at least one package; the icon
			// comes from the first of each. A null icon leaves the image view unchanged.
			Drawable icon = AppIconLoader.getAppIcon(context, items.get(position).processes.get(0).pkgList[0]);
			if (null != icon) {
				((ImageView) holder.detailView).setImageDrawable(icon);
			}
			holder.nameView.setText(items.get(position).label);
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id, MotionEvent event) {
		// The row is removed before the kill. Any exception from killing or reporting is ignored,
		// so the row stays removed either way.
		Object clicked = adapter.getItem(position);
		adapter.removeItem(position);
		adapter.notifyDataSetChanged();
		try{
			ProcessKiller.getInstance(getActivity()).killProcesses(((KillableProcess) clicked).processes);
			ReportManager reportMgr = ReportManager.getInstance();
			reportMgr.trackEvent(getString(R.string.ga_category_memoryclean), getString(R.string.ga_action_memoryclean),
					getString(R.string.ga_label_memoryclean_appclose), 0);
		}catch(Exception e){
		}
		
		// Once the last app is closed, the summary text is shown.
		if(adapter.isEmpty()){
			summaryText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Memory-status callback; it redraws for the current clean state.
	 */
	@Override
	public void onStatusChanged() {
		refreshUi();
	}

}
