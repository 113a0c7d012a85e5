/*
 * Shows the battery settings screen with an auto-extend switch, an auto-extend threshold list and
 * a sync-data threshold list, set up from BaConfig values. onPreferenceChange compares each new
 * value with the BaConfig value and, when they differ, writes it under "ba.cfg" through
 * BaStorageAgent. Changes to the switch and to the auto-extend threshold send a ReportManager
 * event, and a sync change sends one for the four known values. Turning auto-extend on or off also
 * switches OptimizationManager's auto mode. A new auto-extend threshold is copied into the battery
 * ranges of the restoreSave and optimizeSave auto rules in RuleManager.
 */
package com.zenrivio.batteryadvisor.fragment;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.batteryadvisor.newmode.BatteryCondition;
import com.zenrivio.batteryadvisor.newmode.ModeCondition;
import com.zenrivio.batteryadvisor.newmode.ModeEntryImpl;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.RuleManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.reporting.ReportManager;

import java.util.Collection;

public class SettingsFragment extends PreferenceFragment
        implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private OnOffPreference autoExtendPref;
    private ListPreference thresholdPref;
    private ListPreference syncThresholdPref;
    /**
     * Application context kept from onInitialize; the comparisons and analytics strings use it,
     * while the writes go through the activity.
     */
    private Context appContext = null;

    @Override
    protected void onInitialize(Context appContext){
        super.onInitialize(appContext);
        prefXmlResId = R.xml.ba_preference_settings;
        title = appContext.getString(R.string.bo_settings_title);
        // Keeps the application context rather than the context passed in.
        this.appContext = appContext.getApplicationContext();
    }

    @Override
    protected void addPreferencesOnce(Bundle savedInstanceState) {
        super.addPreferencesOnce(savedInstanceState);
        initPreferences();
    }

    private void initPreferences() {
        FragmentActivity activity = getActivity();
        // All three keys must exist in ba_preference_settings, because each widget is used right
        // after its lookup.
        autoExtendPref = (OnOffPreference) findPreference("pre_auto_extend");
        autoExtendPref.setOnPreferenceChangeListener(this);
        autoExtendPref.setChecked(BaConfig.isAutoExtend(activity));

        thresholdPref = (ListPreference) findPreference("pre_auto_extend_threshold");
        // The stored BaConfig threshold is given as the default; setValueIndex then selects
        // whatever value the preference holds.
        thresholdPref.setDefaultValue(BaConfig.getAutoExtendThreshold(activity));
        if (null != thresholdPref){
            thresholdPref.setOnPreferenceChangeListener(this);
            thresholdPref.setValueIndex(thresholdPref.findIndexOfValue(thresholdPref.getValue()));
            // Honeycomb and later take the summary resource as it is; earlier versions format the
            // selected entry text into it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                thresholdPref.setSummary(R.string.auto_extend_threshold_summary);
            }else{
                thresholdPref.setSummary(String.format(getString(R.string.auto_extend_threshold_summary),thresholdPref.getEntry()));
            }
        }

        syncThresholdPref = (ListPreference) findPreference("pre_sync_data_threshold");
        syncThresholdPref.setDefaultValue(BaConfig.getSyncDataThreshold(activity));
        if (null != syncThresholdPref){
            syncThresholdPref.setOnPreferenceChangeListener(this);
            // The sync summary is a plain string with no selected entry formatted into it.
            syncThresholdPref.setSummary(getString(R.string.sync_data_threshold_summary));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The returned value tells the framework whether to keep newValue; it is false when no
        // activity is attached.
        boolean ret = false;
        String key = preference.getKey();
        FragmentActivity activity = getActivity();

        if (null != activity) {
            ret = true;
            /** Auto Extend */
            if ("pre_auto_extend".equals(key)) {
                DebugLog.debug("SettingsFragment", "----badebug----onPreferenceChange----auto extend----value=" + newValue);

                boolean newEnabled = (Boolean) newValue;
                // Compared with BaConfig, so choosing the state already stored returns false and
                // changes nothing.
                boolean oldEnabled = BaConfig.isAutoExtend(appContext);
                if (oldEnabled == newEnabled) {
                    ret = false;
                } else {
                    // Stored under "ba.cfg" with key "auto_extend" before the event is sent and
                    // the auto mode is switched.
                    BaStorageAgent.putBoolean(activity, "ba.cfg", "auto_extend", ((Boolean) newValue).booleanValue());
                    if(newEnabled){
                        ReportManager.getInstance().trackEvent(appContext.getString(R.string.ga_category_ba),
                                                                appContext.getString(R.string.ga_action_ba_settings),
                                                                appContext.getString(R.string.ga_label_ba_optimizer_on),
                                                                0L);
                        OptimizationManager.getInstance(appContext).enableAutoMode();
                    }else{
                        ReportManager.getInstance().trackEvent(appContext.getString(R.string.ga_category_ba),
                                                                appContext.getString(R.string.ga_action_ba_settings),
                                                                appContext.getString(R.string.ga_label_ba_optimizer_off),
                                                                0L);
                        OptimizationManager.getInstance(appContext).disableAutoMode();
                    }
                }

            } /** Auto Extend Threshold */
            else if ("pre_auto_extend_threshold".equals(key)) {
                DebugLog.debug("SettingsFragment", "----badebug----onPreferenceChange----auto extend threshold----value=" + newValue);

                // List values are numeric strings; parseInt throws on anything else.
                int newThreshold = Integer.parseInt((String) newValue);
                int oldThreshold = BaConfig.getAutoExtendThreshold(appContext);
                if (oldThreshold == newThreshold) {
                    ret = false;
                } else {
                    // The label is formatted with the new threshold, so choosing 20 puts 20 into
                    // ga_label_ba_threshold.
                    ReportManager.getInstance().trackEvent(appContext.getString(R.string.ga_category_ba),
                            appContext.getString(R.string.ga_action_ba_settings),
                            appContext.getString(R.string.ga_label_ba_threshold, newThreshold),
                            0L);
                    BaStorageAgent.putInt(activity, "ba.cfg", "auto_extend_threshold", newThreshold);
                    // The list's selected value and summary are updated together with the stored
                    // threshold.
                    thresholdPref.setValue(String.valueOf(newThreshold));
                    thresholdPref.setValueIndex(thresholdPref.findIndexOfValue(thresholdPref.getValue()));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        thresholdPref.setSummary(R.string.auto_extend_threshold_summary);
                    }else{
                        thresholdPref.setSummary(String.format(getString(R.string.auto_extend_threshold_summary),thresholdPref.getEntry()));
                    }

                    // The threshold becomes the lower battery bound of restoreSave and the upper
                    // bound of optimizeSave, each keeping its other bound; for example threshold
                    // 30 turns ranges 20–100 and 0–20 into 30–100 and 0–30.
                    RuleManager ruleManager = RuleManager.getInstance(appContext);
                    Collection<ModeEntryImpl> rules = ruleManager.getRulesByType("auto");
                    if(null != rules){
                        for(ModeEntryImpl item : rules){
                            if("restoreSave".equals(item.getName())){
                                ModeCondition condition = item.getCondition();
                                // A rule of either name whose condition is not a BatteryCondition
                                // is left as it is.
                                if(condition instanceof BatteryCondition){
                                    BatteryCondition batteryCondition = (BatteryCondition)condition;
                                    batteryCondition.setRange(newThreshold,batteryCondition.getMaxLevel());

                                    // findRule is given the rule after its range has been changed.
                                    ruleManager.findRule(item);
                                }
                            }else if("optimizeSave".equals(item.getName())){
                                   ModeCondition condition = item.getCondition();
                                    if(condition instanceof BatteryCondition){
                                        BatteryCondition batteryCondition = (BatteryCondition)condition;
                                        batteryCondition.setRange(batteryCondition.getMinLevel(),newThreshold);

                                        ruleManager.findRule(item);
                                    }
                            }
                        }
                    }
                }
            } /** sync data threshold */
            else if("pre_sync_data_threshold".equals(key)){
                DebugLog.debug("SettingsFragment", "----badebug----onPreferenceChange----sync data threshold----value=" + newValue);

                // Parsed the same way as the other threshold; a non-numeric value throws.
                int newThreshold = Integer.parseInt((String) newValue);
                int oldThreshold = BaConfig.getSyncDataThreshold(appContext);
                if (oldThreshold == newThreshold) {
                    ret = false;
                } else {
                    // Stored with key "sync_data_threshold"; the analytics choice below reads the
                    // value back through BaConfig.
                    BaStorageAgent.putInt(activity, "ba.cfg", "sync_data_threshold", newThreshold);

                    DebugLog.debug("SettingsFragment", "----badebug----onPreferenceChange----sync data threshold----getvalue=" + BaConfig.getSyncDataThreshold(getActivity()));

                    syncThresholdPref.setSummary(getString(R.string.sync_data_threshold_summary));

                    // Only Integer.MAX_VALUE, 120, 60 and 30 have labels (never, 2h, 1h, 30m); any
                    // other stored value sends no event.
                    if(BaConfig.getSyncDataThreshold(getActivity()) == Integer.MAX_VALUE){
                        ReportManager.getInstance().trackEvent(appContext.getString(R.string.ga_category_ba),
                                appContext.getString(R.string.ga_action_ba_settings),
                                appContext.getString(R.string.ga_label_sync_data_never),
                                0L);
                    }else if(BaConfig.getSyncDataThreshold(getActivity()) == 120){
                        ReportManager.getInstance().trackEvent(appContext.getString(R.string.ga_category_ba),
                                appContext.getString(R.string.ga_action_ba_settings),
                                appContext.getString(R.string.ga_label_sync_data_2h),
                                0L);
                    }else if(BaConfig.getSyncDataThreshold(getActivity()) == 60){
                        ReportManager.getInstance().trackEvent(appContext.getString(R.string.ga_category_ba),
                                appContext.getString(R.string.ga_action_ba_settings),
                                appContext.getString(R.string.ga_label_sync_data_1h),
                                0L);
                    }else if(BaConfig.getSyncDataThreshold(getActivity()) == 30){
                        ReportManager.getInstance().trackEvent(appContext.getString(R.string.ga_category_ba),
                                appContext.getString(R.string.ga_action_ba_settings),
                                appContext.getString(R.string.ga_label_sync_data_30m),
                                0L);
                    }
                }
            }
        }

        // True for an accepted change and also for any key other than the three handled here;
        // false for an unchanged value or when no activity is attached.
        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false leaves clicks to the default handling.
        return false;
    }

}
