/*
 * Shows a dialog listing the optimization items of the "manual" mode and lets the user tick the
 * ones to apply. It also shows the estimated extra battery time for the ticked set and returns the
 * choice to the calling activity. allItems holds every item, selectedItems the ticked subset and
 * checkedStates each row's checkbox state. A row tap goes through DeviceClickListener to
 * selectItem or deselectItem and then updateTitleTime, which re-estimates through
 * RemainTimeManager. Extend returns the selection, the formatted time and the milliseconds as
 * RESULT_OK and logs analytics, while Cancel only finishes; after each focus change the list is
 * grown so every row shows.
 */
package com.zenrivio.batteryadvisor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarExempt;
import com.zenrivio.activityplugins.NotificationsMenuExempt;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.newmode.ModeSettings;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.Setting;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.library.resources.R;
import com.zenrivio.remaintimelib.RemainTimeManager;

import java.util.HashMap;
import java.util.Map;

public class OptimizationDialogActivity extends BaseActivity implements
		OnClickListener, ActionBarExempt, NotificationsMenuExempt {
	private TextView titleTimeView;
	private View settingsView;
	private ListView deviceList;
	private Button extendButton;
	private DeviceAdapter adapter;
	/**
	 * Every setting key of the manual mode mapped to its value; the adapter reads this same map,
	 * and row positions become keys through keySet().toArray(), so keys are not added or removed
	 * after the adapter exists.
	 */
	private Map<String, Object> allItems;
	/**
	 * Subset of allItems that is ticked; it is what the estimator sees and what Extend returns,
	 * and comparing its size with allItems marks a partial extend.
	 */
	private Map<String, Object> selectedItems;

	/**
	 * Last estimate in milliseconds, raised to at least one minute; it is written only when at
	 * least one item is selected.
	 */
	private long extendedTimeMs;
	private String extendedTimes;
	private TimeFormatter timeFormatter;
	/**
	 * Key to whether that row's checkbox is ticked; binding the grayscale row reads it to set the
	 * box.
	 */
	private Map<String, Boolean> checkedStates;
	/**
	 * Set when the selection becomes empty so that selectItem knows to enable the Extend button
	 * again.
	 */
	private boolean extendDisabled = false;
	private boolean noSettings = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "no_settings" extra only hides the settings view; the list and buttons still show.
		noSettings = getIntent().getBooleanExtra("no_settings", false);
		allItems = new HashMap<String, Object>();
		selectedItems = new HashMap<String, Object>();
		checkedStates = new HashMap<String, Boolean>();
		ModeSettings modes = OptimizationManager.getInstance(this)
				.getCurrentModeWithItems("manual");
		if (modes != null && modes.getSettings() != null) {
			for (Setting setting : modes.getSettings()) {
				allItems.put(setting.key, setting.value);
			}
		}
		// finish() does not leave onCreate, so the layout below is still built, with an empty
		// list.
		if (allItems.isEmpty()) {
			finish();
		}
		setContentView(R.layout.optimization_dialog);
		titleTimeView = (TextView) findViewById(R.id.title_time);
		settingsView = findViewById(R.id.settings);
		if (noSettings) {
			settingsView.setVisibility(View.GONE);
		}
		deviceList = (ListView) findViewById(R.id.devices);
		extendButton = (Button) findViewById(R.id.extend);
		extendButton.setTextColor(getResources().getColor(R.color.blue_normal));
		Button cancelButton = (Button) findViewById(R.id.cancel);
		extendButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// Every item starts selected, so the first title estimate covers all items. Every item
		// except grayscale starts checked.
		for (String key : allItems.keySet()) {
			selectedItems.put(key, allItems.get(key));
			checkedStates.put(key, !"grayscale".equals(key));
		}
		// The title is first computed here, before the adapter is created, from the full
		// selection.
		updateTitleTime();
		adapter = new DeviceAdapter(this, allItems);
		deviceList.setAdapter(adapter);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Posting defers the resize until the current layout pass is done, when the decor view has
		// a real width; resizeDeviceList does nothing while that width is 0.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				resizeDeviceList();
			}
		});
	}

	// Sizes the list so that all rows fit without scrolling.
	private void resizeDeviceList() {
		// Each row is built fresh through getView with a null convertView and measured at the
		// list's exact inner width with unspecified height, so its measured height is its natural
		// height.
		int windowWidth = getWindow().getDecorView().getWidth();
		if (windowWidth > 0) {
			int count = adapter.getCount();
			int totalHeight = 0;
			int listViewWidth = windowWidth - deviceList.getPaddingLeft()
					- deviceList.getPaddingRight();
			int widthExactlySpec = MeasureSpec.makeMeasureSpec(listViewWidth,
					MeasureSpec.EXACTLY);
			int heightUnspecifiedSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
			for (int i = 0; i < count; i++) {
				if (i < deviceList.getChildCount()) {
					deviceList.getChildAt(i);
				}
				// Building a row with a null convertView runs bindViewHolder again, so the
				// grayscale row can redo its deselect and title update during a resize.
				RelativeLayout itemView = (RelativeLayout) adapter.getView(i,
						null, deviceList);
				if (itemView != null && widthExactlySpec >= 0) {
					itemView.measure(widthExactlySpec, heightUnspecifiedSpec);
					totalHeight += itemView.getMeasuredHeight();
				}
			}
			ViewGroup.LayoutParams params = deviceList.getLayoutParams();
			// Rows plus the dividers between them, e.g. 3 rows of 60 px with a 2 px divider give
			// 180 + 2 × 2 = 184 px.
			int viewHeight = totalHeight
					+ (deviceList.getDividerHeight() * (adapter.getCount() - 1));
			params.height = viewHeight;
			deviceList.setLayoutParams(params);
			deviceList.requestLayout();
		}
	}

	/**
	 * Recomputes the estimate for the current selection and writes it into the title; callers run
	 * it after each selection change.
	 */
	private void updateTitleTime() {
		String title = computeExtendedTimes();
		titleTimeView.setText(title);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.extend) {
			Intent result = new Intent();
			// True when at least one item is unticked, e.g. 5 selected of 6 gives true.
			result.putExtra("partial_extend", selectedItems.size() < allItems.size());
			// The cast holds because selectedItems is always created as a HashMap, which lets it
			// be put as a Serializable extra.
			result.putExtra("extended_items", (HashMap<String, Object>) selectedItems);
			result.putExtra("extended_times", extendedTimes);
			result.putExtra("extended_times_ms", extendedTimeMs);
			setResult(RESULT_OK, result);
			BaConfig.incrementManualExtendTimes(getApplicationContext());
			// Builds a space-separated analytics label from the selected keys, in map iteration
			// order; keys outside the eight known ones add nothing.
			StringBuilder builder = new StringBuilder();
			for (String key : selectedItems.keySet()) {
				if ("wifi".equals(key)) {
					builder.append(
							getResources().getString(
									R.string.ga_event_label_sensors_wifi))
							.append(" ");
				} else if ("bt".equals(key)) {
					builder.append(
							getResources().getString(
									R.string.ga_event_label_sensors_bluetooth))
							.append(" ");
				} else if ("data".equals(key)) {
					builder.append(
							getResources().getString(
									R.string.ga_event_label_sensors_data))
							.append(" ");
				} else if ("grayscale".equals(key)) {
					builder.append(
							getResources().getString(
									R.string.ga_event_label_sensors_grayscale))
							.append(" ");
				} else if ("brightness".equals(key)) {
					builder.append(
							getResources().getString(
									R.string.ga_event_label_sensors_brightness))
							.append(" ");
				} else if ("timeout".equals(key)) {
					builder.append(
							getResources().getString(
									R.string.ga_event_label_sensors_timeout))
							.append(" ");
				} else if ("sync".equals(key)) {
					builder.append(
							getResources().getString(
									R.string.ga_event_label_sensors_sync))
							.append(" ");
				} else if ("vibrate".equals(key)) {
					builder.append(
							getResources().getString(
									R.string.ga_event_label_sensors_vibrate))
							.append(" ");
				}
			}
			AnalyticsEvents.sendBatteryEvent(getApplicationContext(),
					1, builder.toString());
			AnalyticsEvents.sendScreenViewEvent(getApplicationContext(),
					6, null, null);
			finish();
		} else if (id == R.id.cancel) {
			finish();
		}
	}

	/**
	 * Removes the key from the selection and, once nothing is left, disables and grays the Extend
	 * button; it does not refresh the title, so callers call updateTitleTime afterwards.
	 */
	private void deselectItem(String key) {
		if (selectedItems.containsKey(key)) {
			selectedItems.remove(key);
		}
		if (selectedItems.isEmpty()) {
			extendDisabled = true;
			extendButton.setEnabled(false);
			extendButton.setTextColor(getResources().getColor(
					R.color.gray_background));
		}
	}

	/**
	 * Puts the key back with its value from allItems and turns the button on again only if it had
	 * been disabled.
	 */
	private void selectItem(String key) {
		selectedItems.put(key, allItems.get(key));
		if (extendDisabled) {
			extendDisabled = false;
			extendButton.setEnabled(true);
			extendButton.setTextColor(getResources().getColor(
					R.color.blue_normal));
		}
	}

	private String computeExtendedTimes() {
		// With nothing selected the estimator is not called, and the text reads zero minutes.
		if (selectedItems.isEmpty()) {
			this.extendedTimes = TimeFormatter
					.formatZeroMinutes(getApplicationContext());
			return extendedTimes;
		}
		extendedTimeMs = RemainTimeManager.getInstance(this).estimateTime(
				selectedItems);
		// Short estimates are raised to one minute, e.g. 20,000 ms becomes 60,000 ms.
		if (extendedTimeMs < 1 * 60 * 1000)
			extendedTimeMs = 1 * 60 * 1000;
		// The formatter is made once and then reused with the new millisecond value.
		if (timeFormatter == null) {
			timeFormatter = new TimeFormatter(extendedTimeMs);
		}
		timeFormatter.setMillis(extendedTimeMs);
		this.extendedTimes = timeFormatter
				.formatLong(getApplicationContext());
		return extendedTimes;
	}

	static class ViewHolder {
		public ImageView icon;
		public TextView label;
		public CheckBox checkBox;
	}

	/**
	 * Toggles one row; the position is fixed when the row is bound and turned into a key through
	 * the order of allItems' key set.
	 */
	class DeviceClickListener implements OnClickListener {
		private int position;

		public DeviceClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			CheckBox checkBox = (CheckBox) v
					.findViewById(R.id.device_selected);
			// State before the tap; the selection, checkedStates and the checkbox are all set to
			// its opposite.
			boolean isSelected = checkBox.isChecked();
			String key = (String) allItems.keySet().toArray()[position];
			checkedStates.put(key, !isSelected);
			if (isSelected) {
				deselectItem(key);
			} else {
				selectItem(key);
			}
			updateTitleTime();
			checkBox.setChecked(isSelected ? false : true);
		}
	}

	/**
	 * Adapter over the activity's allItems map; each row shows an icon, a label and a checkbox for
	 * one key.
	 */
	class DeviceAdapter extends BaseAdapter {
		private Context context;
		private Map<String, Object> items;
		private LayoutInflater inflater;

		public DeviceAdapter(Context context, Map<String, Object> items) {
			this.context = context;
			this.items = items;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the key at that position, not its value.
			return items.keySet().toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates and binds only when no view is passed in; a passed-in view is returned with its
		 * existing binding and click listener.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.optimization_itemview,
						parent, false);
				holder = new ViewHolder();
				bindViewHolder(holder, convertView, position);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			return convertView;
		}

		/**
		 * Fills the icon and label by key, leaving layout defaults for an unknown key, and
		 * attaches the click listener. The grayscale row also sets its checkbox from checkedStates
		 * and, when unticked, drops grayscale from the selection and refreshes the title, so this
		 * binding is what removes it from the first estimate.
		 */
		private void bindViewHolder(ViewHolder holder, View parent, int position) {
			holder.icon = (ImageView) parent.findViewById(R.id.icon);
			holder.label = (TextView) parent.findViewById(R.id.device_name);
			holder.checkBox = (CheckBox) parent
					.findViewById(R.id.device_selected);
			parent.setOnClickListener(new DeviceClickListener(position));
			String optKey = (String) items.keySet().toArray()[position];
			if (optKey.equals("wifi")) {
				holder.icon.setBackgroundResource(R.drawable.icon_device_wifi_off);
				holder.label.setText(context.getString(R.string.turn_off_wifi));
			} else if (optKey.equals("data")) {
				holder.icon.setBackgroundResource(R.drawable.icon_device_data_off);
				holder.label.setText(context.getString(R.string.turn_off_data));
			} else if (optKey.equals("bt")) {
				holder.icon.setBackgroundResource(R.drawable.icon_device_bluetooth_off);
				holder.label.setText(context
						.getString(R.string.turn_off_bluetooth));
			} else if (optKey.equals("brightness")) {
				holder.icon.setBackgroundResource(R.drawable.icon_device_brightness_low);
				holder.label.setText(context
						.getString(R.string.turn_off_brightness));
			} else if (optKey.equals("timeout")) {
				holder.icon.setBackgroundResource(R.drawable.icon_device_lock_15);
				holder.label.setText(context
						.getString(R.string.turn_off_screen_timeout));
			} else if (optKey.equals("sync")) {
				holder.icon.setBackgroundResource(R.drawable.icon_device_sync_off);
				holder.label.setText(context
						.getString(R.string.turn_off_auto_sync));
			} else if (optKey.equals("vibrate")) {
				holder.icon.setBackgroundResource(R.drawable.icon_device_vibrate_off);
				holder.label.setText(context
						.getString(R.string.turn_off_vibrate));
			} else if (optKey.equals("grayscale")) {
				holder.icon.setBackgroundResource(R.drawable.icon_device_grayscale_on);
				holder.label.setText(context
						.getString(R.string.turn_off_grayscale));
				// Grayscale starts out unselected.
				CheckBox checkBox = (CheckBox) parent
						.findViewById(R.id.device_selected);
				if (checkBox != null) {
					boolean checked = Boolean.TRUE.equals(checkedStates.get(optKey));
					checkBox.setChecked(checked);
					if (!checked) {
						deselectItem(optKey);
						updateTitleTime();
					}
				}
			}
			parent.setTag(holder);
		}

	}
}
