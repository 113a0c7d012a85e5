/*
 * Builds a settings screen from a preference XML and keeps its widgets in step with the values
 * stored through BaConfig. After the superclass adds the preferences, ensureListView looks each
 * one up by key, loads its current value, resets a stored threshold that is not among the list's
 * values, attaches this fragment as the change listener and sets the summary text. When the user
 * changes a setting, onPreferenceChange picks a branch by key, saves the new value, refreshes that
 * widget and its summary, and sends an analytics event. Some branches also act on other managers:
 * auto mode on or off, the GMS enabler task, the battery ranges of the automatic rules, or a
 * device status refresh. An accepted change ends with a call to bindPreferenceScreen.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;

import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.gms.GMSEnablerTask;
import com.zenrivio.batteryadvisor.gms.GMSUtils;
import com.zenrivio.batteryadvisor.newmode.BatteryCondition;
import com.zenrivio.batteryadvisor.newmode.ModeCondition;
import com.zenrivio.batteryadvisor.newmode.ModeEntryImpl;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.RuleManager;
import com.zenrivio.batteryadvisor.status.DeviceStatusManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * define battery advisor setting preferences
 *
 */
public class BASettingsFragment extends SettingsExFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private OnOffPreference gmsCheckPreference;
    private OnOffPreference autoExtendPreference;
    private ListPreference autoExtendThresholdPreference;
    private ListPreference chargingNotificationPreference;
    private ListPreference callHelperThresholdPreference;
    /**
     * Application context taken in onInitialize; the GMS package check uses it instead of the
     * activity.
     */
    private Context appContext = null;

    /**
     * Calls the superclass first, then puts this screen's preference XML in the inherited
     * prefXmlResId field and keeps the application context for later lookups.
     */
    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.prefXmlResId = R.xml.ba_preference_settings;
        appContext = context.getApplicationContext();
    }

    @Override
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        // ensureListView runs only after the superclass step, because it finds preferences by key
        // with findPreference.
        super.addPreferencesOnce(savedInstanceState);
        ensureListView();
    }

    /**
     * Loads every preference from storage and attaches the listener. With no attached activity it
     * returns at once, since each BaConfig read and each string lookup below needs one.
     */
    private void ensureListView() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // This toggle is optional: its key may be missing. Its checked state is read from whether
        // the package named by the string resource is enabled right now, not from a stored
        // setting.
        gmsCheckPreference = (OnOffPreference) findPreference("pre_gms_check");
        if (gmsCheckPreference != null) {
            gmsCheckPreference.setOnPreferenceChangeListener(this);
            String packageName = activity.getString(R.string.package_google_mobile_service);
            gmsCheckPreference.setChecked(GMSUtils.isPackageEnabled(appContext, packageName));
        }

        // The XML must define pre_auto_extend, because this preference is used without a null
        // check.
        autoExtendPreference = (OnOffPreference) findPreference("pre_auto_extend");
        autoExtendPreference.setOnPreferenceChangeListener(this);
        autoExtendPreference.setChecked(BaConfig.isAutoExtend(activity));

        autoExtendThresholdPreference = (ListPreference) findPreference("pre_auto_extend_threshold");
        if (autoExtendThresholdPreference != null) {
            // A stored threshold that matches none of the list's values (findIndexOfValue gives
            // -1) is replaced by 40 and saved. For example, a stored 35 with no "35" entry becomes
            // 40.
            int value = BaConfig.getAutoExtendThreshold(activity);
            if (autoExtendThresholdPreference.findIndexOfValue(String.valueOf(value)) == -1) {
                value = 40;
                BaConfig.setAutoExtendThreshold(activity, value);
            }
            // The value is read back from BaConfig, so it is the stored one or the reset default.
            // setValueIndex then selects the entry at that value's index.
            autoExtendThresholdPreference.setValue(String.valueOf(BaConfig.getAutoExtendThreshold(activity)));
            autoExtendThresholdPreference.setOnPreferenceChangeListener(this);
            autoExtendThresholdPreference.setValueIndex(autoExtendThresholdPreference.findIndexOfValue(autoExtendThresholdPreference
                            .getValue()));
            // Integer.MAX_VALUE as the stored threshold gets its own fixed summary string. Any
            // other value uses the summary format.
            if (BaConfig.getAutoExtendThreshold(activity) == Integer.MAX_VALUE) {
                autoExtendThresholdPreference.setSummary(R.string.auto_extend_threshold_5);
            } else {
                // On Honeycomb and later the summary resource is set as it is. On older versions
                // the current entry text is put into the format string here with String.format.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    autoExtendThresholdPreference.setSummary(R.string.auto_extend_threshold_summary);
                } else {
                    autoExtendThresholdPreference
                            .setSummary(String.format(getString(R.string.auto_extend_threshold_summary),
                                    autoExtendThresholdPreference.getEntry()));
                }
            }
        }

        chargingNotificationPreference = (ListPreference) findPreference("pre_charging_notification_threshold");
        if (chargingNotificationPreference != null) {
            int value = BaConfig.getChargingNotificationThreshold(activity);
            // Same reset rule as above, with 20 as the fallback value for the charging
            // notification threshold.
            if (chargingNotificationPreference.findIndexOfValue(String.valueOf(value)) == -1) {
                value = 20;
                BaConfig.setChargingNotificationThreshold(activity, value);
            }
            chargingNotificationPreference.setValue(String.valueOf(BaConfig.getChargingNotificationThreshold(activity)));
            chargingNotificationPreference.setOnPreferenceChangeListener(this);
            chargingNotificationPreference.setValueIndex(chargingNotificationPreference
                    .findIndexOfValue(chargingNotificationPreference.getValue()));
            if (BaConfig.getChargingNotificationThreshold(activity) == Integer.MAX_VALUE) {
                chargingNotificationPreference.setSummary(R.string.charging_notification_threshold_5);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    chargingNotificationPreference.setSummary(R.string.charging_notification_threshold_summary);
                } else {
                    chargingNotificationPreference.setSummary(String.format(
                            getString(R.string.charging_notification_threshold_summary),
                            chargingNotificationPreference.getEntry()));
                }
            }
        }

        callHelperThresholdPreference = (ListPreference) findPreference("pre_call_helper_threshold");
        if (callHelperThresholdPreference != null) {
            int value = BaConfig.getCallHelperThreshold(activity);
            // Same reset rule, with 20 as the fallback for the call helper threshold.
            if (callHelperThresholdPreference.findIndexOfValue(String.valueOf(value)) == -1) {
                value = 20;
                BaConfig.setCallHelperThreshold(activity, value);
            }
            // Unlike the two lists above, the stored value goes in through setDefaultValue rather
            // than setValue. The index on the next line comes from whatever getValue() returns.
            callHelperThresholdPreference.setDefaultValue(String.valueOf(BaConfig.getCallHelperThreshold(activity)));
            callHelperThresholdPreference.setOnPreferenceChangeListener(this);
            callHelperThresholdPreference.setValueIndex(callHelperThresholdPreference.findIndexOfValue(callHelperThresholdPreference
                    .getValue()));
            if (BaConfig.getCallHelperThreshold(activity) == Integer.MAX_VALUE) {
                callHelperThresholdPreference.setSummary(R.string.call_helper_threshold_labels_5);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    callHelperThresholdPreference.setSummary(R.string.call_helper_threshold_summary);
                } else {
                    callHelperThresholdPreference.setSummary(String.format(getString(R.string.call_helper_threshold_summary),
                            callHelperThresholdPreference.getEntry()));
                }
            }
        }
    }

    /**
     * Handles a change made by the user. The returned flag tells the framework whether to accept
     * it. With no activity the method returns false. In a threshold or auto-extend branch, a value
     * equal to the stored one leaves handled false, so the change is rejected and nothing is
     * saved, logged or rebound. Keys not listed here are accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean handled = false;
        String key = preference.getKey();
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        if ("pre_auto_extend".equals(key)) {
            DebugLog.debug("BASettingsFragment", "----badebug----onPreferenceChange----auto extend----value=" + newValue);

            boolean value = (Boolean) newValue;
            // Acts only when the toggle really differs from storage, which stops repeat events and
            // repeat mode switches.
            if (BaConfig.isAutoExtend(activity) != value) {
                BaConfig.setAutoExtend(activity, value);

                // The same enabled or disabled label goes both into valueGA and into the extra
                // map, keyed by the auto-extend label. The event is then sent with id 1.
                String valueGA = null;
                Map<String, String> otherVal = new HashMap<String, String>();
                if (value) {
                    valueGA = activity.getResources().getString(R.string.ga_event_enabled);
                    otherVal.put(activity.getResources().getString(R.string.ga_event_auto_extend), activity.getResources()
                            .getString(R.string.ga_event_enabled));
                } else {
                    valueGA = activity.getResources().getString(R.string.ga_event_disabled);
                    otherVal.put(activity.getResources().getString(R.string.ga_event_auto_extend), activity.getResources()
                            .getString(R.string.ga_event_disabled));
                }
                AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(), 1, valueGA, otherVal);

                // Turning it on enables auto mode in OptimizationManager and shows the restore
                // hint dialog. Turning it off only disables auto mode.
                if (value) {
                    OptimizationManager.getInstance(activity).enableAutoMode();
                    showRestoreHintDialog();
                } else {
                    OptimizationManager.getInstance(activity).disableAutoMode();
                }

                handled = true;
            }
        } else if ("pre_gms_check".equals(key)) {
            DebugLog.debug("BASettingsFragment", "----badebug----onPreferenceChange----gms check ----value=" + newValue);

            // No comparison with a stored value here: every toggle starts a GMSEnablerTask, with
            // checked mapped to 1 and unchecked to 3. The result is not saved in BaConfig. The
            // checked state is read again from the package state the next time ensureListView
            // runs.
            boolean value = (Boolean) newValue;
            int newState;
            if (value){
                newState = 1;
            } else {
                newState = 3;
            }
            new GMSEnablerTask(activity.getApplicationContext(), newState).execute();

            handled = true;
        } else if ("pre_auto_extend_threshold".equals(key)) {
            DebugLog.debug("BASettingsFragment", "----badebug----onPreferenceChange----auto extend threshold----value="
                    + newValue);

            // Entry values must be integer strings. Anything else makes parseInt throw a
            // NumberFormatException.
            int value = Integer.parseInt((String) newValue);

            if (BaConfig.getAutoExtendThreshold(activity) != value) {
                BaConfig.setAutoExtendThreshold(activity, value);
                autoExtendThresholdPreference.setValue(String.valueOf(value));
                // The index of the new value picks the analytics label in the switch below.
                int index = autoExtendThresholdPreference.findIndexOfValue(autoExtendThresholdPreference.getValue());
                autoExtendThresholdPreference.setValueIndex(index);
                if (BaConfig.getAutoExtendThreshold(activity) == Integer.MAX_VALUE) {
                    autoExtendThresholdPreference.setSummary(R.string.auto_extend_threshold_5);
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        autoExtendThresholdPreference.setSummary(R.string.auto_extend_threshold_summary);
                    } else {
                        autoExtendThresholdPreference.setSummary(String.format(
                                getString(R.string.auto_extend_threshold_summary),
                                autoExtendThresholdPreference.getEntry()));
                    }

                    // The rules are adjusted only in this non-MAX_VALUE branch. Among the "auto"
                    // rules, restoreSave gets a new lower bound and optimizeSave a new upper
                    // bound, and the other end of each range is kept. For example, with a
                    // threshold of 30, restoreSave at 40..100 becomes 30..100 and optimizeSave at
                    // 0..40 becomes 0..30.
                    RuleManager ruleManager = RuleManager.getInstance(activity);
                    Collection<ModeEntryImpl> rules = ruleManager.getRulesByType("auto");
                    if (rules != null) {
                        for (ModeEntryImpl rule : rules) {
                            if ("restoreSave".equals(rule.getName())) {
                                ModeCondition condition = rule.getCondition();
                                // Rules whose condition is not a BatteryCondition are skipped.
                                if (condition instanceof BatteryCondition) {
                                    ((BatteryCondition) condition).setRange(value,
                                            ((BatteryCondition) condition).getMaxLevel());
                                    ruleManager.findRule(rule);
                                }
                            } else if ("optimizeSave".equals(rule.getName())) {
                                ModeCondition condition = rule.getCondition();
                                if (condition instanceof BatteryCondition) {
                                    ((BatteryCondition) condition).setRange(((BatteryCondition) condition).getMinLevel(),
                                            value);
                                    ruleManager.findRule(rule);
                                }
                            }
                        }
                    }
                }

                String valueGA = null;
                // Entry positions 0 to 4 map to labels for 20, 30, 40, 50 and none, so this
                // depends on the order of the entries in the XML. Any other index leaves valueGA
                // null, and the event is still sent with id 2.
                switch (index) {
                case 0:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_threshold_20);
                    break;
                case 1:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_threshold_30);
                    break;
                case 2:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_threshold_40);
                    break;
                case 3:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_threshold_50);
                    break;
                case 4:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_threshold_none);
                    break;
                default:
                    // do nothing
                }
                AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(), 2, valueGA, null);

                // Of the three thresholds, only this one triggers a refresh of every device status
                // after it changes.
                DeviceStatusManager.getInstance(activity.getApplicationContext()).updateAll("BASettringsFragment");
                handled = true;
            }
        } else if ("pre_charging_notification_threshold".equals(key)) {
            DebugLog.debug("BASettingsFragment",
                    "----badebug----onPreferenceChange----charging notification threshold----value=" + newValue);

            int value = Integer.parseInt((String) newValue);

            // Same save, widget and summary steps as the auto-extend threshold, but no rules
            // change and no status refresh follows.
            if (BaConfig.getChargingNotificationThreshold(activity) != value) {
                BaConfig.setChargingNotificationThreshold(activity, value);
                chargingNotificationPreference.setValue(String.valueOf(value));
                int index = chargingNotificationPreference.findIndexOfValue(chargingNotificationPreference.getValue());
                chargingNotificationPreference.setValueIndex(index);
                if (BaConfig.getChargingNotificationThreshold(activity) == Integer.MAX_VALUE) {
                    chargingNotificationPreference.setSummary(R.string.charging_notification_threshold_5);
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        chargingNotificationPreference.setSummary(R.string.charging_notification_threshold_summary);
                    } else {
                        chargingNotificationPreference.setSummary(String.format(
                                getString(R.string.charging_notification_threshold_summary),
                                chargingNotificationPreference.getEntry()));
                    }
                }

                String valueGA = null;
                // Positions 0 to 4 map to the 10, 20, 30, 40 and none labels. An unmatched index
                // sends a null label with event id 10.
                switch (index) {
                case 0:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_charge_threshold_10);
                    break;
                case 1:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_charge_threshold_20);
                    break;
                case 2:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_charge_threshold_30);
                    break;
                case 3:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_charge_threshold_40);
                    break;
                case 4:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_charge_threshold_none);
                    break;
                default:
                    // do nothing
                }
                AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(), 10, valueGA, null);
                handled = true;
            }
        } else if ("pre_call_helper_threshold".equals(key)) {
            DebugLog.debug("BASettingsFragment", "----badebug----onPreferenceChange----call helper threshold----value="
                    + newValue);
            int value = Integer.parseInt((String) newValue);

            // Same pattern as the other thresholds. The value is logged again after reading it
            // back from storage, and the event id is 3.
            if (BaConfig.getCallHelperThreshold(activity) != value) {
                BaConfig.setCallHelperThreshold(activity, value);

                DebugLog.debug("BASettingsFragment", "----badebug----onPreferenceChange----call helper threshold----getvalue="
                        + BaConfig.getCallHelperThreshold(getActivity()));

                callHelperThresholdPreference.setValue(String.valueOf(value));
                int index = callHelperThresholdPreference.findIndexOfValue(callHelperThresholdPreference.getValue());
                callHelperThresholdPreference.setValueIndex(index);
                if (BaConfig.getCallHelperThreshold(activity) == Integer.MAX_VALUE) {
                    callHelperThresholdPreference.setSummary(R.string.call_helper_threshold_labels_5);
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        callHelperThresholdPreference.setSummary(R.string.call_helper_threshold_summary);
                    } else {
                        callHelperThresholdPreference.setSummary(String.format(
                                getString(R.string.call_helper_threshold_summary), callHelperThresholdPreference.getEntry()));
                    }
                }

                String valueGA = null;
                // Positions 0 to 4 map to the 10, 20, 30, 40 and none call labels. Any other index
                // sends null.
                switch (index) {
                case 0:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_call_threshold_10);
                    break;
                case 1:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_call_threshold_20);
                    break;
                case 2:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_call_threshold_30);
                    break;
                case 3:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_call_threshold_40);
                    break;
                case 4:
                    valueGA = activity.getResources().getString(R.string.ga_event_label_settings_battery_call_threshold_none);
                    break;
                default:
                    // do nothing
                }
                AnalyticsEvents.sendSettingsChangeEvent(activity.getApplicationContext(), 3, valueGA, null);
                handled = true;
            }
        } else {
            // Keys not handled above are accepted as they are and still lead to a rebind.
            handled = true;
        }

        // Rebinds the whole screen after every accepted change, so the other widgets show the
        // current state too.
        if (handled) {
            bindPreferenceScreen();
        }

        return handled;
    }

    /**
     * Returns false, which leaves any click to the preference's default handling.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    //show hint dialog for auto restore
    private void showRestoreHintDialog() {
        // Called only from onPreferenceChange after its activity check, so getActivity() is not
        // null here. The layout's close view is the only control in it that dismisses the dialog.
        View restoreHintView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_auto_restore_hint, null);
        final AlertDialog restoreHintDialog = new AlertDialog.Builder(getActivity()).setView(restoreHintView).create();
        View tvClose = restoreHintView.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreHintDialog.dismiss();
            }
        });

        restoreHintDialog.show();
    }
}
