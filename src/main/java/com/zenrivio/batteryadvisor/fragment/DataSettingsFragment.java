/*
 * Settings screen for the data-usage notification threshold, stored as notify_threshold with a
 * default of 70. When the preferences are added, it resets an unknown stored value to 70, selects
 * it in the list and sets the summary. When the value changes, it stores the new value, refreshes
 * the summary, sends an analytics event labelled by list position and asks DeviceStatusManager to
 * update everything. A threshold of 0 means notifications are off and gets its own summary.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.preference.ListPreference;

import java.util.Map;

public class DataSettingsFragment extends SettingsExFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private ListPreference thresholdPreference;
    /**
     * Application context used for every settings read and write; it is set in onInitialize.
     */
    private Context appContext = null;
    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        super.prefXmlResId = R.xml.data_preference_settings;
        appContext = context.getApplicationContext();
    }

    @Override
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        super.addPreferencesOnce(savedInstanceState);
        initThresholdPreference();
    }

    private void initThresholdPreference(){
        Activity activity = getActivity();
        // Without an activity nothing is set up, and thresholdPreference stays null.
        if (activity == null) {
            return;
        }
        thresholdPreference = (ListPreference)findPreference("pre_data_threshold");
        if (thresholdPreference != null) {
            int threshold = DataStorageSettings.getInt(appContext, "notify_threshold", 70);
            // A stored value the list does not offer, such as 75, is reset to 70 so the list
            // always has a matching entry.
            if (thresholdPreference.findIndexOfValue(String.valueOf(threshold)) == -1) {
                DataStorageSettings.setInt(appContext, "notify_threshold", 70);
            }
            int new_threshold = DataStorageSettings.getInt(appContext, "notify_threshold", 70);
            thresholdPreference.setValue(String.valueOf(new_threshold));
            thresholdPreference.setOnPreferenceChangeListener(this);
            thresholdPreference.setValueIndex(thresholdPreference.findIndexOfValue(thresholdPreference.getValue()));
            if (new_threshold == 0) {
                //disable
                thresholdPreference.setSummary(R.string.data_threshold_labels_3);
            } else {
                // From HONEYCOMB on, the summary resource is set unchanged; on older versions the
                // selected entry label is put into it with String.format.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    thresholdPreference.setSummary(R.string.data_threshold_summary);
                } else {
                    thresholdPreference.setSummary(String.format(getString(R.string.data_threshold_summary), thresholdPreference.getEntry()));
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean needReload = true;
        String key = preference.getKey();
        Activity activity = getActivity();
        if (activity == null) {
        	return false;
        }
        if ("pre_data_threshold".equals(key)) {
            DebugLog.debug("DataSettingsFragment", "----badebug----onPreferenceChange----data threshold----value=" + newValue);
            String label = null;
            // newValue is the chosen entry value as a string; a non-numeric value makes parseInt
            // throw, and nothing here catches it.
            int new_threshold = Integer.parseInt((String)newValue);
            int old_threshold = DataStorageSettings.getInt(appContext, "notify_threshold", 70);
            // Choosing the current value again writes nothing and returns false, which tells the
            // framework to reject the change; the screen is not rebound.
            if (old_threshold != new_threshold) {
                DataStorageSettings.setInt(appContext, "notify_threshold", new_threshold);
                thresholdPreference.setValue(String.valueOf(new_threshold));
                int index = thresholdPreference.findIndexOfValue(thresholdPreference.getValue());
                thresholdPreference.setValueIndex(index);
                // Re-reads the stored value, so the summary follows what was actually saved.
                new_threshold = DataStorageSettings.getInt(appContext, "notify_threshold", 70);
                if (new_threshold == 0) {
                    //disable
                    thresholdPreference.setSummary(R.string.data_threshold_labels_3);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        thresholdPreference.setSummary(R.string.data_threshold_summary);
                    } else {
                        thresholdPreference.setSummary(String.format(getString(R.string.data_threshold_summary), thresholdPreference.getEntry()));
                    }
                }
                // The analytics label comes from list position, not value: positions 0 to 3 give
                // the 70, 80, 90 and none labels. Any other index, including -1 for a value not in
                // the list, leaves the label null, and the event is still sent.
                switch (index) {
                    case 0:
                        label = activity.getResources().getString(R.string.ga_event_label_data_notification_threshold_70);
                        break;
                    case 1:
                        label = activity.getResources().getString(R.string.ga_event_label_data_notification_threshold_80);
                        break;
                    case 2:
                        label = activity.getResources().getString(R.string.ga_event_label_data_notification_threshold_90);
                        break;
                    case 3:
                        label = activity.getResources().getString(R.string.ga_event_label_data_notification_threshold_none);
                        break;
                    default:
                        break;
                }
                AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(), 4, label, (Map) null);
                DeviceStatusManager.getInstance(activity.getApplicationContext()).updateAll("DataSettingsFragment");
            } else {
                needReload = false;
            }
        }

        // A true result rebinds the screen and accepts the value; changes to keys other than the
        // threshold also take this path.
        if (needReload) {
        	bindPreferenceScreen();
        }
        
        return needReload;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;
        
        return handled;
    }
}
