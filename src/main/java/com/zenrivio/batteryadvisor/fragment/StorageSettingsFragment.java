/*
 * Runs the storage settings screen built from storage_preference_settings: an auto-clean switch,
 * an app temp file threshold, a storage threshold and a photo auto-delete delay. After the
 * preferences are added, ensureListView copies the stored values from StorageSettings and
 * PhotoCleanManager into each widget and registers this fragment as its listener.
 * onPreferenceChange then writes back only values that differ and refreshes the list value and
 * summary. It sends a settings analytics event labelled by list index and rebinds the screen
 * whenever it reports a change.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.zenrivio.app.BaseApplication;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.cleaner.image.PhotoCleanManager;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.sc.storage.StorageSettings;

import java.util.Locale;

public class StorageSettingsFragment extends SettingsExFragment implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * ensureListView sets these fields; each stays null when its key is missing from the XML or
	 * the fragment is detached. onPreferenceChange uses the list fields to refresh the value and
	 * summary.
	 */
	private OnOffPreference autoCleanPreference;
	private ListPreference appTempFileThresholdPreference;
    private ListPreference storageThresholdPreference;
	private ListPreference photoAutoDeleteDelayPreference;

	@Override
	protected void onInitialize(Context context) {
		super.onInitialize(context);
		prefXmlResId = R.xml.storage_preference_settings;
	}

	@Override
	protected void addPreferencesOnce(Bundle savedInstanceState) {
		super.addPreferencesOnce(savedInstanceState);
		ensureListView();
	}

    /**
     * Each block is skipped when findPreference finds no preference under its key. When the
     * fragment is detached, the method returns before any field is assigned.
     */
    private void ensureListView() {
		Activity activity = this.getActivity();
		if (activity == null) {
			return;
		}
		autoCleanPreference = (OnOffPreference) findPreference("pre_auto_clean_storage");
		if (autoCleanPreference != null) {
			autoCleanPreference.setOnPreferenceChangeListener(this);
			autoCleanPreference.setChecked(StorageSettings
					.isAutoCleanEnabled(activity));
		}
		
		appTempFileThresholdPreference = (ListPreference) findPreference("pre_app_temp_file_threshold");
		if (appTempFileThresholdPreference != null) {
			// If the stored threshold matches no list value, 300 is written first and then read
			// back. For example, a stored 400 that is absent from the values gives index -1, and
			// the setting becomes 300.
			int threshold = StorageSettings.getAppTempFileThreshold(activity);
			int index = appTempFileThresholdPreference
					.findIndexOfValue(String.valueOf(threshold));
			if (index == -1) {
				StorageSettings.setAppTempFileThreshold(activity,
						300);
			}
			appTempFileThresholdPreference.setValue(String
					.valueOf(StorageSettings
							.getAppTempFileThreshold(activity)));
			appTempFileThresholdPreference
					.setOnPreferenceChangeListener(this);
			index = appTempFileThresholdPreference
					.findIndexOfValue(appTempFileThresholdPreference
							.getValue());
			appTempFileThresholdPreference.setValueIndex(index);
			// Integer.MAX_VALUE gets the fixed labels_3 text. Any other value formats the summary
			// with the chosen entry's first character lowercased, so an entry "Abc" is inserted as
			// "abc".
			if (StorageSettings.getAppTempFileThreshold(activity) == Integer.MAX_VALUE) {
				appTempFileThresholdPreference
						.setSummary(R.string.clean_cache_threshold_labels_3);
			} else {
				appTempFileThresholdPreference
						.setSummary(String
								.format(getString(R.string.clean_app_temp_file_threshold_summary),
										appTempFileThresholdPreference
												.getEntry()
												.toString()
												.substring(0, 1)
												.toLowerCase(
														Locale.getDefault())
												+ appTempFileThresholdPreference
														.getEntry()
														.toString()
														.substring(1)));
			}
		}
        storageThresholdPreference = (ListPreference) findPreference("pre_storage_threshold");
        if (storageThresholdPreference != null) {
            // This follows the same reset pattern as the temp file threshold, with 70 written as
            // the fallback when the stored value has no list index.
            int threshold = StorageSettings.getAutoCleanThreshold(activity);
            int index = storageThresholdPreference.findIndexOfValue(String.valueOf(threshold));
            if (index == -1) {
                StorageSettings.setAutoCleanThreshold(activity, 70);
            }
            storageThresholdPreference.setValue(String.valueOf(StorageSettings.getAutoCleanThreshold(activity)));
            storageThresholdPreference.setOnPreferenceChangeListener(this);
            index = storageThresholdPreference.findIndexOfValue(storageThresholdPreference.getValue());
            storageThresholdPreference.setValueIndex(index);
            if (StorageSettings.getAutoCleanThreshold(activity) == Integer.MAX_VALUE)  {
                storageThresholdPreference.setSummary(R.string.storage_threshold_labels_3);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                storageThresholdPreference.setSummary(R.string.storage_threshold_summary);
            } else {
                storageThresholdPreference.setSummary(String.format(getString(R.string.storage_threshold_summary), storageThresholdPreference.getEntry()));
            }
        }
		photoAutoDeleteDelayPreference = (ListPreference) findPreference("pre_storage_photo_auto_delete_delay_time");
		if (photoAutoDeleteDelayPreference != null)  {
			// The delay is read from PhotoCleanManager with the application context. Unlike the
			// thresholds, no fallback value is written when the delay has no list index.
			long delayTime = PhotoCleanManager.getInstance().getDelayHours(BaseApplication.getInstance());
            photoAutoDeleteDelayPreference.setValue(String.valueOf(delayTime));
            photoAutoDeleteDelayPreference.setOnPreferenceChangeListener(this);
            int index = photoAutoDeleteDelayPreference.findIndexOfValue(photoAutoDeleteDelayPreference.getValue());
            photoAutoDeleteDelayPreference.setValueIndex(index);
			// The delay hours pick the plural form, and the list value fills the placeholder. In
			// English, 1 hour chooses the "one" form and 24 chooses the "other" form.
			photoAutoDeleteDelayPreference.setSummary(getResources().getQuantityString(R.plurals.storage_photo_auto_delete_delay_time_summary,
					(int) (delayTime), photoAutoDeleteDelayPreference.getValue()));
		}
	}
	
	/**
	 * For each known key, a changed value is stored, the list value and summary are refreshed, and
	 * an analytics settings event is sent whose label follows the new list index.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Unknown keys keep modified true, so their changes are accepted and the screen is
		// rebound.
		boolean modified = true;
		final String key = preference.getKey();
		Activity activity = getActivity();
		// A detached fragment rejects every change.
		if (activity == null) {
			return false;
		} else if ("pre_auto_clean_storage".equals(key)) {
			DebugLog.debug("StorageSettingsFragment", "----badebug----onPreferenceChange----auto clean storage----value="
							+ newValue);
			modified = false;
			// The on/off preference delivers a Boolean. When it equals the stored state, nothing
			// is written and false is returned.
			boolean enabled = (Boolean)newValue;
			if (StorageSettings.isAutoCleanEnabled(activity) != enabled) {
				StorageSettings.setAutoCleanEnabled(activity, enabled);
				modified = true;
			}
		} else if ("pre_app_temp_file_threshold".equals(key)) {
			DebugLog.debug("StorageSettingsFragment", "----badebug----onPreferenceChange----auto clean app temp file threshold----value="
							+ newValue);
			modified = false;
			int threshold = Integer.parseInt((String) newValue);
			if (StorageSettings.getAppTempFileThreshold(activity) != threshold) {
				StorageSettings.setAppTempFileThreshold(activity, threshold);
				appTempFileThresholdPreference.setValue(String.valueOf(threshold));
				int index = appTempFileThresholdPreference.findIndexOfValue(appTempFileThresholdPreference.getValue());
				appTempFileThresholdPreference.setValueIndex(index);
				if (threshold == Integer.MAX_VALUE)  {
					appTempFileThresholdPreference.setSummary(R.string.clean_cache_threshold_labels_3);
				} else {
					appTempFileThresholdPreference.setSummary(String.format(getString(R.string.clean_app_temp_file_threshold_summary),
							appTempFileThresholdPreference.getEntry().toString().substring(0, 1).toLowerCase(Locale.getDefault())
							+appTempFileThresholdPreference.getEntry().toString().substring(1)));
				}
				String event = null;
				// Indexes 0 to 3 map to the 300, 500, 750 and none labels. Any other index leaves
				// event null, and the event is still sent with category 6.
				switch(index) {
				case 0:	
					event = activity.getResources().getString(R.string.ga_event_label_settings_app_temp_threshold_300);
					break;
				case 1:
					event = activity.getResources().getString(R.string.ga_event_label_settings_app_temp_threshold_500);
					break;
				case 2:
					event = activity.getResources().getString(R.string.ga_event_label_settings_app_temp_threshold_750);
					break;
				case 3:
					event = activity.getResources().getString(R.string.ga_event_label_settings_app_temp_threshold_none);
					break;
				default:
					break;
				}
				AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(), 
						6, event, null);
				modified = true;
			}
        } else if ("pre_storage_threshold".equals(key)) {
            DebugLog.debug("StorageSettingsFragment", "----badebug----onPreferenceChange----auto clean storage threshold----value="
                    + newValue);
            modified = false;
            int threshold = Integer.parseInt((String) newValue);
            if (StorageSettings.getAutoCleanThreshold(activity) != threshold) {
                StorageSettings.setAutoCleanThreshold(activity, threshold);
                storageThresholdPreference.setValue(String.valueOf(threshold));
                int index = storageThresholdPreference.findIndexOfValue(storageThresholdPreference.getValue());
                storageThresholdPreference.setValueIndex(index);
                if (StorageSettings.getAutoCleanThreshold(activity) == Integer.MAX_VALUE)  {
                    storageThresholdPreference.setSummary(R.string.storage_threshold_labels_3);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    storageThresholdPreference.setSummary(R.string.storage_threshold_summary);
                } else {
                    storageThresholdPreference.setSummary(String.format(getString(R.string.storage_threshold_summary), storageThresholdPreference.getEntry()));
                }
                String event = null;
                switch(index)   {
				case 0:
					event = activity.getResources().getString(R.string.ga_event_label_settings_storage_threshold_70);
					break;
				case 1:
					event = activity.getResources().getString(R.string.ga_event_label_settings_storage_threshold_90);
					break;
				case 2:
					event = activity.getResources().getString(R.string.ga_event_label_settings_storage_threshold_95);
					break;
				case 3:
					event = activity.getResources().getString(R.string.ga_event_label_settings_storage_threshold_none);
					break;
                }
				AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(),
                        7, event, null);
                // Only the storage threshold change asks DeviceStatusManager to update all status,
                // passing this class name as the source.
                DeviceStatusManager.getInstance(activity.getApplicationContext()).updateAll("StorageSettingsFragment");
                modified = true;
            }
        } else if ("pre_storage_photo_auto_delete_delay_time".equals(key)) {
            modified = false;
			// The new delay is compared with the stored hours and stored through setDelayHours.
			// Indexes 0 to 3 choose the 1, 2, 10 and 24 hour labels, sent under category 11.
			long delayTime =  Long.parseLong((String) newValue);
			long value = PhotoCleanManager.getInstance().getDelayHours(BaseApplication.getInstance());
			if (value != delayTime)  {
				PhotoCleanManager.getInstance().setDelayHours(BaseApplication.getInstance(), delayTime);
                photoAutoDeleteDelayPreference.setValue(String.valueOf(delayTime));
                int index = photoAutoDeleteDelayPreference.findIndexOfValue(photoAutoDeleteDelayPreference.getValue());
                photoAutoDeleteDelayPreference.setValueIndex(index);
				photoAutoDeleteDelayPreference.setSummary(getResources().getQuantityString(R.plurals.storage_photo_auto_delete_delay_time_summary,
						(int) (delayTime), photoAutoDeleteDelayPreference.getValue()));
				String event = null;
				switch (index) {
				case 0:
					event = activity.getResources().getString(R.string.ga_event_label_setting_storage_delete_trash_interval_1);
					break;
				case 1:
					event = activity.getResources().getString(R.string.ga_event_label_setting_storage_delete_trash_interval_2);
					break;
				case 2:
					event = activity.getResources().getString(R.string.ga_event_label_setting_storage_delete_trash_interval_10);
					break;
				case 3:
					event = activity.getResources().getString(R.string.ga_event_label_setting_storage_delete_trash_interval_24);
					break;
				}
				AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(),
                        11, event,null);
				modified = true;
			}
		}
		// The screen is rebound only after a real change or for an unknown key.
		if (modified) {
			bindPreferenceScreen();
		}
		// Android stores newValue in the preference only when this returns true, so an unchanged
		// value leaves the preference as it was.
		return modified;
	}

	/**
	 * Returning false reports every click as unhandled, so the preference's default click handling
	 * still runs.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
}
