/*
 * Edits the monthly data limit, the billing start day and the notification threshold, stored
 * through DataStorageSettings under "monthly_bandwidth", "start_day" and "notify_threshold".
 * onViewCreated builds the label arrays and then fills each control from the stored values. The OK
 * button writes all three back and closes the pane, and Cancel closes it without writing. Saving
 * the limit runs before saving the threshold because it sets limitWasUnset, which chooses the
 * analytics event that the threshold step sends.
 */
package com.zenrivio.data.manager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.data.manager.activity.DataManagerActivity;
import com.zenrivio.data.storage.DataStorageSettings;
import com.zenrivio.data.view.TextSpinnerAdapter;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.core.R;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.EditText;

public class DMSetDataLimitFragment extends SubPaneFragment {
    private Context context = null;
    private EditText limitEditText = null;
    private Spinner unitSpinner = null;
    private Spinner thresholdSpinner = null;
    private NumberPicker dayPicker = null;
    /**
     * Static, so the arrays are shared by every instance and rebuilt on each onViewCreated from
     * the current context's strings.
     */
    private static String[] unitLabels = null;
    private static String[] thresholdLabels = null;
    /**
     * Set to true only when saveBandwidthLimit stores a limit while none was stored (-1). It keeps
     * its earlier value when no new limit is saved.
     */
    private boolean limitWasUnset = false;

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        layoutResId = R.layout.dm_set_limit;
        // The application context is kept for all settings and string lookups in this pane.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // The labels must exist before the init methods run, because the spinner adapters are
        // built from them.
        unitLabels = new String[]{context.getString(R.string.dm_unit_MB) ,context.getString(R.string.dm_unit_GB)};
        thresholdLabels = new String[]{"70%", "80%", "90%", context.getString(R.string.dm_settings_never)};
        initUnitSpinner();
        initStartDayPicker();
        initThresholdSpinner();
        initButtons();
        AnalyticsEvents.sendScreenViewEvent(getActivity().getApplicationContext(), 10, null, null);
    }

    /**
     * Parses the field as a whole number and scales it by the unit: 2 with GB selected becomes 2 ×
     * 1073741824 = 2147483648 bytes, and 500 with MB becomes 524288000. Empty or non-numeric text
     * becomes -1, which scales to a negative value, so neither it nor 0 is ever saved. A changed
     * limit notifies the host when it is a DataManagerActivity.
     */
    private void saveBandwidthLimit(){
        long oldBandwidth = DataStorageSettings.getLong(context, "monthly_bandwidth", -1l);
        long bandwidth = -1l;
        try {
            bandwidth = Long.valueOf(limitEditText.getText().toString());
        } catch (NumberFormatException e) {
            bandwidth = -1l;
        }

        if (unitSpinner.getSelectedItemPosition() == 1){
            bandwidth *= 1024l * 1024l * 1024l;
        } else {
            bandwidth *= 1024l * 1024l;
        }
        if (oldBandwidth != bandwidth && bandwidth > 0){

            if (-1l == oldBandwidth) {
                limitWasUnset = true;
            } else {
                limitWasUnset = false;
            }

            DataStorageSettings.setLong(context, "monthly_bandwidth", bandwidth);
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof DataManagerActivity) {
                ((DataManagerActivity) activity).onDataLimitChanged();
            }
        }
    }

    /**
     * Writes the day only when it changed and lies in 1..31; the picker's own range already keeps
     * its value there.
     */
    private void saveStartDay(){
        int oldDay = DataStorageSettings.getInt(context, "start_day", 1);
        int day = dayPicker.getValue();
        if (oldDay != day && (day >= 1 && day <= 31)){
            DataStorageSettings.setInt(context, "start_day", day);
        }
    }

    /**
     * Maps spinner positions 0 to 3 onto 70, 80, 90 and 0 (never). Returns true only when the
     * stored value changed. Event 0 is sent whenever the limit was just set for the first time,
     * even if the threshold itself did not change.
     */
    private boolean saveNotifyThreshold(){
        boolean isThresholdSaved = false;
        int oldThreshold = DataStorageSettings.getInt(context, "notify_threshold", 70);
        int threshold = 70;
        String thresHoldLabel = null;

        int selectedItemThresHold = thresholdSpinner.getSelectedItemPosition();

        if (selectedItemThresHold == 0) {
            thresHoldLabel = context.getResources().getString(R.string.ga_event_label_data_notification_threshold_70);
            threshold = 70;
        } else if (selectedItemThresHold == 1) {
            thresHoldLabel = context.getResources().getString(R.string.ga_event_label_data_notification_threshold_80);
            threshold = 80;
        } else if (selectedItemThresHold == 2) {
            thresHoldLabel = context.getResources().getString(R.string.ga_event_label_data_notification_threshold_90);
            threshold = 90;
        } else if (selectedItemThresHold == 3) {
            thresHoldLabel = context.getResources().getString(R.string.ga_event_label_data_notification_threshold_none);
            threshold = 0;
        }

        // A limit set for the first time reports the threshold as event 0, later changes as event 1
        if (limitWasUnset) {
            AnalyticsEvents.sendDataEvent(context, 0, thresHoldLabel, null, null, null);
        }

        if (threshold != oldThreshold){
            DataStorageSettings.setInt(context, "notify_threshold", threshold);
            isThresholdSaved = true;

            if (!limitWasUnset) {
                AnalyticsEvents.sendDataEvent(context, 1, thresHoldLabel, null, null, null);
            }
        }
        return isThresholdSaved;
    }

    private void initUnitSpinner(){
        limitEditText = (EditText) getView().findViewById(R.id.editorLimitation);
        unitSpinner = (Spinner) getView().findViewById(R.id.settings_unit);
        ArrayAdapter<String> adapter = new TextSpinnerAdapter<String>(context, unitLabels);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        unitSpinner.setAdapter(adapter);

        int unit = 0;
        // Shows the stored byte count in MB, or in GB once it is above 1024 MB and a whole number
        // of GB, so 1536 MB stays in MB.
        long bandwidth = DataStorageSettings.getLong(context, "monthly_bandwidth", -1l);
        if (bandwidth == -1l){
            limitEditText.setText("");
        } else {
            // Integer division to whole MB comes first. A stored 1024 MB still shows as 1024 MB
            // because the test is strictly greater, while 2048 MB shows as 2 GB.
            bandwidth /= 1024l * 1024l;
            if (bandwidth > 1024l && bandwidth % 1024l == 0){
                bandwidth /= 1024l;
                unit = 1;
            }
            limitEditText.setText(String.valueOf(bandwidth));
            limitEditText.setSelection(limitEditText.getText().length());
        }
        unitSpinner.setSelection(unit);
    }

    private void initStartDayPicker(){
        dayPicker = (NumberPicker) getView().findViewById(R.id.numberPicker);
        dayPicker.setMaxValue(31);
        dayPicker.setMinValue(1);
        dayPicker.setFocusable(true);
        dayPicker.setFocusableInTouchMode(true);
        int day = DataStorageSettings.getInt(context, "start_day", 1);
        dayPicker.setValue(day);
    }

    private void initThresholdSpinner(){
        thresholdSpinner = (Spinner) getView().findViewById(R.id.settings_thresHold);
        ArrayAdapter<String> adapter = new TextSpinnerAdapter<String>(context, thresholdLabels);
        adapter.setDropDownViewResource(R.layout.spinner_item);

        // A stored value other than 70, 80, 90 or 0 falls back to position 0, the 70% entry.
        int position = 0;
        int threshold = DataStorageSettings.getInt(context, "notify_threshold", 70);
        thresholdSpinner.setAdapter(adapter);
        if (threshold == 70) {
            position = 0;
        } else if (threshold == 80) {
            position = 1;
        } else if (threshold == 90) {
            position = 2;
        } else if (threshold == 0) {
            position = 3;
        }

        thresholdSpinner.setSelection(position);
    }

    private void initButtons(){
        Button okBtn = (Button)getView().findViewById(R.id.rightBtn);
        // If the layout has no such button, it simply gets no listener.
        if(okBtn != null){
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBandwidthLimit();
                    saveStartDay();
                    saveNotifyThreshold();
                    getPaneHost().finishPane();
                }
            });
        }

        Button cancelBtn = (Button)getView().findViewById(R.id.leftBtn);
        if(cancelBtn != null){
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPaneHost().finishPane();
                }
            });
        }
    }

}
