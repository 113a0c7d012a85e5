/*
 * Shows the memory auto-clean settings screen: an on/off switch and a threshold list, both filled
 * from AutoCleanConfig. After the base class adds the preferences from the XML named in
 * onInitialize, ensureListView loads the stored values into the two widgets and registers this
 * fragment as their change listener. onPreferenceChange writes a value that differs from the
 * stored one back to AutoCleanConfig. For a new threshold it also refreshes the summary, sends an
 * analytics event and asks DeviceStatusManager to update. Any accepted change calls
 * bindPreferenceScreen, so the inherited list-height fitting runs again.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.batteryadvisor.settings.AutoCleanConfig;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;

public class MemorySettingsFragment extends SettingsExFragment
        implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Both fields stay null until ensureListView finds them; the threshold branch of
     * onPreferenceChange relies on thresholdPref having been found, since only found preferences
     * get this fragment as listener.
     */
    private ListPreference thresholdPref;
    private OnOffPreference autoCleanPref;

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);

        // The inherited prefXmlResId names the preference XML that the base class adds.
        prefXmlResId = R.xml.memory_preference_settings;
    }

    @Override
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        super.addPreferencesOnce(savedInstanceState);
        // Runs after super so the preferences from the XML already exist for findPreference.
        ensureListView();
    }

    private void ensureListView () {
        FragmentActivity activity = getActivity();
        // With no attached activity nothing is read or bound, and both fields keep their previous
        // values.
        if (activity != null) {
            autoCleanPref = (OnOffPreference) findPreference("pre_auto_clean_memory");
            if (autoCleanPref != null) {
                autoCleanPref.setOnPreferenceChangeListener(this);
                // The switch shows the AutoCleanConfig value rather than the preference's own
                // stored state.
                autoCleanPref.setChecked(AutoCleanConfig.isAutoCleanMemoryEnabled(activity));
            }

            thresholdPref = (ListPreference) findPreference("pre_clean_memory_threshold");
            if (thresholdPref != null) {
                int value = AutoCleanConfig.getAutoCleanMemoryThreshold(activity);
                int index = thresholdPref.findIndexOfValue(String.valueOf(value));
                // A stored threshold with no matching list value (findIndexOfValue gives -1) is
                // overwritten with 75 before the value is read again on the next step.
                if (index == -1) {
                    AutoCleanConfig.setAutoCleanMemoryThreshold(activity, 75);
                }

                // Reads the config again instead of reusing value, so a reset to 75 above is what
                // gets shown.
                thresholdPref.setValue(String.valueOf(AutoCleanConfig.getAutoCleanMemoryThreshold(activity)));
                thresholdPref.setOnPreferenceChangeListener(this);
                thresholdPref.setValueIndex(thresholdPref.findIndexOfValue(thresholdPref.getValue()));
                // Position 4 is the list choice that the analytics switch below reports with the
                // none label; its summary is the entry text itself, while the other positions use
                // the shared summary string.
                if (thresholdPref.findIndexOfValue(thresholdPref.getValue()) == 4) {
                    thresholdPref.setSummary(thresholdPref.getEntry().toString());
                } else {
                    // On Honeycomb and later the summary resource is set as it is; on earlier
                    // versions the selected entry text is formatted into it with String.format.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        thresholdPref.setSummary(R.string.clean_memory_threshold_summary);
                    } else {
                        thresholdPref.setSummary(String.format(getString(R.string.clean_memory_threshold_summary),thresholdPref.getEntry()));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The returned value tells the framework whether to keep newValue; it stays false when no
        // activity is attached.
        boolean ret = false;
        String key = preference.getKey();
        Activity activity = getActivity();

        if (null != activity) {
            ret = true;
            // Switch branch: it returns true only when the new state differs from AutoCleanConfig,
            // which is then written; choosing the state already stored returns false and writes
            // nothing.
            if ("pre_auto_clean_memory".equals(key)) {
                DebugLog.debug("MemorySettingsFragment", "----badebug----onPreferenceChange----auto clean memory----value=" + newValue);

                // The switch delivers a Boolean; any other type would make this cast throw.
                boolean newEnabled = (Boolean) newValue;
                boolean oldEnabled = AutoCleanConfig.isAutoCleanMemoryEnabled(activity);

                ret = false;

                if (oldEnabled != newEnabled) {
                    AutoCleanConfig.setAutoCleanMemoryEnabled(activity, newEnabled);

                    ret = true;
                }
            } else if ("pre_clean_memory_threshold".equals(key)) {
                DebugLog.debug("MemorySettingsFragment", "----badebug----onPreferenceChange----auto clean memory threshold----value=" + newValue);

                ret = false;
                // List values are numeric strings; anything else makes parseInt throw
                // NumberFormatException.
                int newThreshold = Integer.parseInt((String) newValue);
                int oldThreshold = AutoCleanConfig.getAutoCleanMemoryThreshold(activity);

                // Only a real change updates the config, the selected list value, the summary,
                // analytics and device status.
                if (oldThreshold != newThreshold) {
                    AutoCleanConfig.setAutoCleanMemoryThreshold(activity, newThreshold);
                    thresholdPref.setValue(String.valueOf(newThreshold));
                    thresholdPref.setValueIndex(thresholdPref.findIndexOfValue(thresholdPref.getValue()));
                    if (thresholdPref.findIndexOfValue(thresholdPref.getValue()) == 4) {
                        thresholdPref.setSummary(thresholdPref.getEntry().toString());
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            thresholdPref.setSummary(R.string.clean_memory_threshold_summary);
                        } else {
                            thresholdPref.setSummary(String.format(getString(R.string.clean_memory_threshold_summary),thresholdPref.getEntry()));
                        }
                    }
                    // The analytics label is picked by list position, not by the threshold number:
                    // positions 0 to 4 give the 60, 75, 90, 95 and none labels, so choosing the
                    // second entry sends the 75 label, and any other position leaves gaLabel null.
                    int index = thresholdPref.findIndexOfValue(thresholdPref.getValue());
                    String gaLabel = null;
                    switch (index) {
                        case 0:
                            gaLabel = activity.getResources().getString(R.string.ga_event_label_settings_memory_threshold_60);
                            break;
                        case 1:
                            gaLabel = activity.getResources().getString(R.string.ga_event_label_settings_memory_threshold_75);
                            break;
                        case 2:
                            gaLabel = activity.getResources().getString(R.string.ga_event_label_settings_memory_threshold_90);
                            break;
                        case 3:
                            gaLabel = activity.getResources().getString(R.string.ga_event_label_settings_memory_threshold_95);
                            break;
                        case 4:
                            gaLabel = activity.getResources().getString(R.string.ga_event_label_settings_memory_threshold_none);
                            break;
                    }
                    AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(),
                            0, gaLabel, null);
                    // Asks the shared DeviceStatusManager to update all status after the threshold
                    // changes, tagged with this class name.
                    DeviceStatusManager.getInstance(activity.getApplicationContext()).updateAll("MemorySettingsFragment");

                    ret = true;
                }
            }

            // Any accepted change re-fits the list height through the base class.
            if (ret) {
                // informs list view to re-get items
                bindPreferenceScreen();
            }
        }

        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false leaves clicks to the default handling.
        return false;
    }
}
