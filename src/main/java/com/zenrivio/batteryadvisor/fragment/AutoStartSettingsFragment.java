/*
 * Shows the apps that start automatically, loading them off the UI thread while a loading
 * container stands in for the list. onCreateView finds the list and loading views, records the
 * screen width and calls startLoading, which replaces any running AutoStartLoadTask with a new
 * one. The task builds an AutoStartAdapter from AutoStartManager's map in doInBackground, then
 * attaches it to the list in onPostExecute; the adapter field is the hand-off between those two
 * steps. When the host is a BASettingsActivity whose settings are unlocked, the list's height is
 * then set to the summed height of its rows.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenrivio.autostart.AutoStartInfo;
import com.zenrivio.autostart.AutoStartManager;
import com.zenrivio.autostart.ui.AutoStartAdapter;
import com.zenrivio.batteryadvisor.activity.BASettingsActivity;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentEx;

import java.util.Map;

public class AutoStartSettingsFragment extends FragmentEx {
	private final static String TAG = "AutoStartSettingsFragment";

	/**
	 * Set from the display metrics in onCreateView; used as the exact width when measuring rows,
	 * so rows are measured as if the list spans the whole screen.
	 */
	private int screenWidth;

	private AutoStartAdapter adapter;
	private ListView listView;
	private View loadingContainer;

	private AutoStartLoadTask loadTask;

	public AutoStartSettingsFragment() {
		super();
	}

	/**
	 * Measures each non-footer row at the list's width with unspecified height and adds dividers
	 * and one pixel per footer. Example: 3 rows of 50px, divider 2px, no footers gives 150 + 2*2 +
	 * 0 = 154px.
	 */
	public void fitListViewToContent(ListView lv) {
		if (lv == null) {
			return;
		}

		ListAdapter listAdapter = lv.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		final int padding = lv.getPaddingLeft() + lv.getPaddingRight();
		int desiredWidth = MeasureSpec.makeMeasureSpec(
				screenWidth - padding,
                MeasureSpec.EXACTLY);
		// Loop stops footer-count rows short of the adapter's count, so the last rows of the
		// adapter are not measured when footers exist.
		for (int i = 0; i < listAdapter.getCount()
				- lv.getFooterViewsCount(); i++) {
			View listItem = listAdapter.getView(i, null, lv);
			listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = lv.getLayoutParams();
		params.height = totalHeight
				+ (lv.getDividerHeight() * (listAdapter.getCount() - 1))
				+ (lv.getFooterViewsCount() * 1);
		lv.setLayoutParams(params);
		lv.requestLayout();
	}

    /**
     * Only resizes when the host is a BASettingsActivity reporting its settings as unlocked; any
     * other host leaves the list at its layout height.
     */
    protected void fitListIfAllowed() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BASettingsActivity) {
            BASettingsActivity nextActivity = (BASettingsActivity)activity;
            if (!nextActivity.isSettingsLocked()) {
                // make this list self measured
                fitListViewToContent(listView);
            }
        }
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.autostart_settings, container, false);

		// retrieve the view controls
		if(v != null){
			listView = (ListView)v.findViewById(R.id.list);
			loadingContainer = v.findViewById(R.id.loading_container);
		}
		
		// get screen sizing info
		DisplayMetrics metrics = new DisplayMetrics();
		// Needs the fragment attached here; getActivity() is dereferenced without a null check.
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		//start loading the autostart apps
		startLoading(true);
		return v;
	}

	private void showLoading(boolean show) {
		if (listView != null) {
			listView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (loadingContainer != null) {
			loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The argument becomes the task's showLoading flag, which decides whether the loading
	 * container replaces the list for the duration of the load.
	 */
	private void startLoading(boolean cleanIconCache) {
		// cancel old load task if still running
		if (loadTask != null && !loadTask.isCancelled()) {
			// cancel(true) makes the old task end in onCancelled instead of onPostExecute, so its
			// adapter is never attached.
			loadTask.cancel(true);
		}

		// start load task
		loadTask = new AutoStartLoadTask();
		loadTask.setShowLoading(cleanIconCache);
		loadTask.execute(null, null, null);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * find the auto start apps
	 * 
	 */
	private class AutoStartLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Read in onPreExecute; false leaves the current list visible while reloading.
		 */
		boolean showLoading;

		public void setShowLoading(boolean showLoading) {
			this.showLoading = showLoading;
		}

		/**
		 * Runs on the UI thread in place of onPostExecute, so the list is shown again even though
		 * no new adapter was attached.
		 */
		@Override
		protected void onCancelled() {

			// stop the loading animation, if it is showing
			showLoading(false);

			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			DebugLog.debug(TAG, "onPreExecute");

			showLoading(showLoading);
		}

		@Override
		protected Void doInBackground(Void... params) {
			DebugLog.debug(TAG, "doInBackground");

			Activity activity = getActivity();
			// If the fragment detached before the background step ran, no adapter is built and the
			// field keeps its previous value.
			if (activity != null) {
				Context ctx = activity.getApplicationContext();

				try {
					Map<String, AutoStartInfo> as = AutoStartManager
							.getInstance(ctx).getAutoStartApps();

					// Written on the background thread and read in onPostExecute on the UI thread.
					adapter = new AutoStartAdapter(ctx, as);

				} catch (Exception e) {
					// On failure the adapter field is left as it was (null on the first load).
					Log.e(TAG, "Failed to load auto-start apps", e);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DebugLog.debug(TAG, "onPostExecute");

			// Skips all view work once the fragment is detached.
			if (getActivity() == null) {
				return;
			}

			try {
				// hide the loading animation
				showLoading(false);

				// ensure list view not attached to old adapter
				listView.setAdapter(null);

				// attach the adapter to the view
				listView.setAdapter(adapter);

				// tell everyone that the data changed
				adapter.notifyDataSetChanged();
				
				// Determine if we can do the list expansion
                fitListIfAllowed();
                
			} catch (Exception e) {

				// Exceptions from attaching or fitting the list are swallowed and only logged when
				// debug logging is enabled.
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debugThrowable(TAG,
							"", e);
				}
			}
		}
	}
}
