/*
 * Shows the general settings screen with four preferences: one-tap optimize, sticky notification,
 * battery status and sync data threshold. onInitialize selects the preference XML, and
 * addPreferencesOnce then calls ensureListView, which loads each widget from BaConfig and
 * registers this fragment as its change listener. When the user edits a preference,
 * onPreferenceChange writes the value into the "ba.cfg" store through BaStorageAgent, but only if
 * it differs from the stored value. The two notification toggles also refresh BatteryNotifier, and
 * three of the branches send an analytics event. The screen is rebound only when a change was
 * accepted.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.batteryadvisor.alerts.BatteryNotifier;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;

import java.util.HashMap;
import java.util.Map;

public class GeneralSettingsFragment extends SettingsExFragment implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	private OnOffPreference oneTapOptimizePref;
	private OnOffPreference stickyNotificationPref;
	private OnOffPreference batteryStatusPref;
	private ListPreference syncDataThresholdPref;
	/**
	 * Application context captured in onInitialize; BatteryNotifier is fetched and updated with it
	 * rather than with the activity.
	 */
	private Context appContext = null;
	
	@Override
	protected void onInitialize(Context context) {
		super.onInitialize(context);
		// Points the inherited prefXmlResId at the general settings XML, whose keys ensureListView
		// looks up.
		prefXmlResId = R.xml.general_preference_settings;
		appContext = context.getApplicationContext();
	}
	
	@Override
	protected void addPreferencesOnce(Bundle savedInstanceState) {
		super.addPreferencesOnce(savedInstanceState);
		// Runs after the base class has added the preferences, so the keys are looked up only once
		// those steps are done.
		ensureListView();
	}

	/**
	 * Each preference is optional: a key that findPreference does not resolve is skipped, and
	 * nothing is bound at all when the fragment has no activity.
	 */
	private void ensureListView() {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}
		oneTapOptimizePref = (OnOffPreference) findPreference("pre_one_tap_optimize");
		if (null != oneTapOptimizePref) {
			oneTapOptimizePref.setOnPreferenceChangeListener(this);
			oneTapOptimizePref.setChecked(BaConfig.isOneTapOptimize(activity));
		}
		
		stickyNotificationPref = (OnOffPreference) findPreference("pre_sticky_notification");
		if (null != stickyNotificationPref) {
			stickyNotificationPref.setOnPreferenceChangeListener(this);
			stickyNotificationPref.setChecked(BaConfig.isStickyNotification(activity));
		}	
	
		batteryStatusPref = (OnOffPreference) findPreference("pre_battery_status");
		if (null != batteryStatusPref) {
			batteryStatusPref.setOnPreferenceChangeListener(this);
			batteryStatusPref.setChecked(BaConfig.isShowBatteryStatus(activity));
		}	
		
		syncDataThresholdPref = (ListPreference) findPreference("pre_sync_data_threshold");
		if(null != syncDataThresholdPref){
			// The stored threshold must match one of the list's entry values; for example, a
			// stored 7 that is not listed gives index -1 and is replaced by Integer.MAX_VALUE in
			// both the widget and storage.
			int lastThreshold = BaConfig.getSyncDataThreshold(activity);
			int index = syncDataThresholdPref.findIndexOfValue(String.valueOf(lastThreshold));
			if(-1 == index){
				lastThreshold = Integer.MAX_VALUE;
				BaConfig.setSyncDataThreshold(activity, lastThreshold);
			}
			// Reads the value back from BaConfig, so the widget shows what is persisted, including
			// the reset value.
			syncDataThresholdPref.setValue(
					String.valueOf(BaConfig.getSyncDataThreshold(activity)));
			syncDataThresholdPref.setOnPreferenceChangeListener(this);
			syncDataThresholdPref.setValueIndex(
					syncDataThresholdPref.findIndexOfValue(syncDataThresholdPref.getValue()));
			syncDataThresholdPref.setSummary(getString(R.string.sync_data_threshold_summary));
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The return value tells the framework whether to accept newValue; it is true only for a
		// real change to a known key, or for any other key.
		boolean isChanged = false;
		String key = preference.getKey();
		Activity activity = getActivity();
		if (null != activity) {
			if ("pre_one_tap_optimize".equals(key)) { 
				DebugLog.debug("GeneralSettingsFragment", "----badebug----onPreferenceChange----one tap optimize----value=" + newValue);
				boolean isOneTapOptimize = (Boolean)newValue;
				// Writing only when the value differs means reselecting the current value returns
				// false and skips the rebind.
				if (BaConfig.isOneTapOptimize(activity) != isOneTapOptimize) {
					isChanged = true;
					BaStorageAgent.putBoolean(activity, "ba.cfg", "one_tap_optimize", isOneTapOptimize);
				}
			} else if ("pre_sticky_notification".equals(key)) {
				DebugLog.debug("GeneralSettingsFragment", "----badebug----onPreferenceChange----sticky notification----value=" + newValue);
				boolean isStickyNotify = (Boolean)newValue;
				if (BaConfig.isStickyNotification(activity) != isStickyNotify) {
					isChanged = true;
					BaStorageAgent.putBoolean(activity, "ba.cfg", "sticky_notification", isStickyNotify);
					
					/*update battery notification*/
					BatteryNotifier.getInstance(appContext).requestUpdate(appContext);
					
					/*record GA event*/
					Map<String, String> logData = new HashMap<String, String>();
					String labVal = null;
					// The same enabled or disabled string is used both as the event label and as
					// the map value under the sticky notification key.
					if (isStickyNotify) {
						labVal = activity.getResources().getString(R.string.ga_event_enabled);
						logData.put(activity.getResources().getString(R.string.ga_event_sticky_notification),
									activity.getResources().getString(R.string.ga_event_enabled));
					} else {
						labVal = activity.getResources().getString(R.string.ga_event_disabled);
						logData.put(activity.getResources().getString(R.string.ga_event_sticky_notification),
									activity.getResources().getString(R.string.ga_event_disabled));
					}	
					AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(), 
							8, 
							labVal, logData);		
				}
			} else if ("pre_sync_data_threshold".equals(key)) {
				DebugLog.debug("GeneralSettingsFragment", "----badebug----onPreferenceChange----sync data threshold----value=" + newValue);
				// List preferences deliver their value as a String, so it is parsed before it is
				// compared with the stored int.
				int syncThreshold = Integer.parseInt((String)newValue);
				if (BaConfig.getSyncDataThreshold(activity) != syncThreshold) {
					isChanged = true;
					BaStorageAgent.putInt(activity, "ba.cfg", "sync_data_threshold", syncThreshold);
					DebugLog.debug("GeneralSettingsFragment", "----badebug----onPreferenceChange----sync data threshold----getvalue=" 
					                  + BaConfig.getSyncDataThreshold(getActivity()));
					
					// Keeps the widget's value, selected index and summary in step with what was
					// just stored.
					if(null != syncDataThresholdPref){
						syncDataThresholdPref.setValue(String.valueOf(syncThreshold));
						int index = syncDataThresholdPref.findIndexOfValue(syncDataThresholdPref.getValue());
						syncDataThresholdPref.setValueIndex(index);
						syncDataThresholdPref.setSummary(getString(R.string.sync_data_threshold_summary));
						
                        /*record GA event*/
						String label = null;
						// Maps the position of the chosen entry to an analytics label: 0 gives
						// frequency_3, 1 gives frequency_2, 2 gives frequency_1 and 3 gives the
						// default label; any other index leaves the label null.
						switch (index) {
						case 0:
							label = activity.getResources().getString(R.string.ga_event_label_settings_sync_data_frequency_3);
							break;
						case 1:
							label = activity.getResources().getString(R.string.ga_event_label_settings_sync_data_frequency_2);
							break;
						case 2:
							label = activity.getResources().getString(R.string.ga_event_label_settings_sync_data_frequency_1);
							break;
						case 3:
							label = activity.getResources().getString(R.string.ga_event_label_settings_sync_data_frequency_default);
							break;
						}
						// Unlike the toggles, this event carries no data map.
						AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(), 
								5, 
								label, null);
					}
				}
			} else if ("pre_battery_status".equals(key)) {
				DebugLog.debug("GeneralSettingsFragment", "----badebug----onPreferenceChange----battery status----value=" + newValue);
				boolean isShowBatteryStatus = (Boolean)newValue;
				if (BaConfig.isShowBatteryStatus(activity) != isShowBatteryStatus) {
					isChanged = true;
					BaStorageAgent.putBoolean(activity, "ba.cfg", "show_battery_status", isShowBatteryStatus);
					
					/*update battery notification*/
					BatteryNotifier.getInstance(appContext).requestUpdate(appContext);
					
					/*record GA event*/
					Map<String, String> logData = new HashMap<String, String>();
					String labVal = null;
					// Same pattern as the sticky notification branch, with the battery indicator
					// key in the map.
					if (isShowBatteryStatus) {
						labVal = activity.getResources().getString(R.string.ga_event_enabled);
						logData.put(activity.getResources().getString(R.string.ga_event_battery_indicator),
									activity.getResources().getString(R.string.ga_event_enabled));
					} else {
						labVal = activity.getResources().getString(R.string.ga_event_disabled);
						logData.put(activity.getResources().getString(R.string.ga_event_battery_indicator),
									activity.getResources().getString(R.string.ga_event_disabled));
					}
					AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(), 
							9, 
							labVal, logData);	
				}
			} else {
				// Keys not handled above are accepted unconditionally and still trigger a rebind.
				isChanged = true;
			}
		}
		// Rebinding refreshes the preference screen after a stored value has changed.
		if (isChanged) {
			bindPreferenceScreen();
		}
		return isChanged;
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Clicks are not consumed, so default preference handling continues.
		return false;
	}
}
