/*
 * Shows the battery's remaining or charging time and level, and offers an Extend button that opens
 * an optimization screen. RemainTimeManager callbacks, registered in onResume and removed in
 * onPause, update the cached time, percent and state and pass them on to a StatusListener host.
 * The public updateDisplay draws those cached values into the views. The button's visibility comes
 * from extendAllowed, which an AsyncTask loads on resume and on mode change type 1, together with
 * the charging state and the extended flag. The extend screen's result goes to the listener and
 * can raise a share counter that shows a share popup.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.ModeSettings;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryadvisor.view.BatteryView;
import com.zenrivio.batteryoptimizer.event.AppEventHub;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.remaintimelib.listener.BatteryTimeListener;
import com.zenrivio.resources.common.R;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.share.manager.ShareUtils;

import java.util.HashMap;

public class BatteryStatusFragment extends BaseFragment
        implements
            View.OnClickListener,
            ModeManager.ModeChangeListener,
            BatteryTimeListener
{
    /**
     * Implemented by the host activity, or set through setListener. The charging and discharging
     * callbacks mirror whichever RemainTimeManager callback last ran.
     */
    public static interface StatusListener {
        void onChargingTimeChanged(long millis, int percent);
        void onDischargingTimeChanged(long millis, int percent);
        void onShareResult(boolean b, boolean isPartial, HashMap<String, Object> extendedItems, String extendedText, long extendedMs);
        void onExtendStateChanged(boolean more);
        void onBatteryReset();
    }

    private TextView timeText;
    private TextView timeDescText;
    private BatteryView batteryView;
    private Button extendButton;
    private StatusListener listener;
    /**
     * Both times are kept separately: a charging update leaves the last discharge time in place,
     * and the reverse.
     */
    private long dischargeTimeMs;
    private long chargeTimeMs;
    private int remainingPercent;
    // 1 = charging, 2 = discharging
    private int batteryState = 2;
    private TimeFormatter timeFormatter;
    /**
     * Set from the extend screen's result or setExtended. While true, the Extend button stays
     * hidden.
     */
    private boolean extended;
    /**
     * Written by LoadStatusTask in the background and read by refreshExtendState on the UI thread.
     */
    private boolean extendAllowed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at zero; updateDisplay sets the real millis before each format.
        timeFormatter = new TimeFormatter(0);
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        layoutResId = R.layout.battery_status_view;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof StatusListener) {
            listener = (StatusListener) activity;
        }

        // Passes the last known values to a newly attached host. Before any callback this reports
        // discharging with 0 ms and 0 percent, because batteryState starts at 2.
        if (listener != null) {
            if (batteryState == 1) {
                listener.onChargingTimeChanged(chargeTimeMs, remainingPercent);
            } else if (batteryState == 2) {
                listener.onDischargingTimeChanged(dischargeTimeMs, remainingPercent);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        batteryView = (BatteryView) view.findViewById(R.id.cv_battery_view);
        timeText = (TextView) view.findViewById(R.id.txv_battery_time);
        timeDescText = (TextView) view.findViewById(R.id.txv_battery_time_desc);

        extendButton = (Button) view.findViewById(R.id.btn_battery_extend);

        if (extendButton != null) {
            extendButton.setOnClickListener(this);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        RemainTimeManager.getInstance(getActivity()).registerCallback(this);
        // Both registrations are paired with removals in onPause, so callbacks stop while the
        // fragment is not resumed.
        AppEventHub.getInstance().flushPending(getActivity());
        OptimizationManager.getInstance(getActivity()).getModeManager().addChangeListener(this);

        // Reloaded on every resume, so the button follows changes made while the fragment was
        // paused.
        loadExtendStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        RemainTimeManager.getInstance(getActivity()).unregisterCallback(this);
        OptimizationManager.getInstance(getActivity()).getModeManager().removeChangeListener(this);
    }

    /**
     * Switches to the charging state. The stored discharge time is kept for the Extend intent and
     * the share check.
     */
    @Override
    public void onChargingTimeChanged(long millis, int percent) {
        remainingPercent = percent;
        chargeTimeMs = millis;
        batteryState = 1;

        if (listener != null) {
            listener.onChargingTimeChanged(millis, percent);
        }
    }

    /**
     * Remaining-time updates mean discharging, and the listener gets them as
     * onDischargingTimeChanged.
     */
    @Override
    public void onRemainingTimeChanged(long millis, int percent) {
        remainingPercent = percent;
        dischargeTimeMs = millis;
        batteryState = 2;

        if (listener != null) {
            listener.onDischargingTimeChanged(millis, percent);
        }
    }

    /**
     * A reset counts as charging at 100% with zero charge time, so isFullyCharged becomes true and
     * updateDisplay shows the fully charged text. dischargeTimeMs is left as it was.
     */
    @Override
    public void onReset() {
        chargeTimeMs = 0;
        remainingPercent = 100;

        batteryState = 1;

        if (listener != null) {
            listener.onBatteryReset();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_battery_extend) {
            Activity ctx = getActivity();
            if (ctx != null) {
                Intent intent = IntentHelper.createPackageIntent(ctx, "com.zenrivio.intent.action.CONTENT_ACTION");
                intent.putExtra("no_settings", true);

                // Passes on the trigger the host was launched with, or the default application
                // trigger if there is none.
                String trigger = ctx.getIntent().getStringExtra("Trigger");
                if (trigger == null) {
                    trigger = ctx.getString(R.string.ga_trigger_application);
                }

                intent.putExtra("Trigger", trigger);
                // Whole minutes by long division; for example, 5,430,000 ms becomes 90.
                intent.putExtra("Remaining Minutes", dischargeTimeMs / 60000);
                intent.putExtra("Remaining Percent", remainingPercent);

                // Request code 1000 is matched in onActivityResult.
                startActivityForResult(intent, 1000);

                AnalyticsEvents.sendBatteryEvent(getActivity().getApplicationContext(), 0, null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 1000) {
            // Only RESULT_OK counts as extended; any other result clears the flag. If no data
            // Intent comes back, the extras keep their defaults.
            extended = resultCode == Activity.RESULT_OK;
            String extendedText = null;
            boolean isPartial = false;
            long extendedTimesMs = 0;
            HashMap<String, Object> extendedItems = null;

            if (data != null) {
                isPartial = data.getBooleanExtra("partial_extend", false);
                extendedItems = (HashMap<String, Object>) data.getSerializableExtra("extended_items");
                extendedText = data.getStringExtra("extended_times");
                extendedTimesMs = data.getLongExtra("extended_times_ms", 0);
            }

            if (listener != null) {
                listener.onShareResult(extended, isPartial, extendedItems, extendedText, extendedTimesMs);
            }

            // increase share trigger count.
            int threshold = BaConfig.getShareTriggerBatteryLifeGainsThreshold(getActivity());

            // Counts only when the gain is more than threshold percent of the remaining discharge
            // time. For example, with threshold 10, 18,000,000 ms remaining and a gain of
            // 2,400,000 ms, 240,000,000 > 180,000,000 passes. Checking dischargeTimeMs > 0 also
            // keeps the log's division from dividing by zero.
            if (extended && dischargeTimeMs > 0 && (extendedTimesMs * 100) > (dischargeTimeMs * threshold)) {
                long triggerCount = ShareUtils.increaseTriggerCount(getActivity(), "bo_share_trigger_key", 1L);

                // The popup appears only when the incremented count equals 1.
                if (triggerCount == 1L) {
                    showShareDialog(getActivity());
                }

                DebugLog.debug("BatteryStatusFragment", "Share trigger increased. threshold=" + threshold
                        + "%,life gains:" + extendedTimesMs + "/" + dischargeTimeMs
                        + "=" + (extendedTimesMs * 100 / dischargeTimeMs) + "%");
            }
        }
    }

    
    /**
     * The button shows only when allowed, not charging and not already extended. The listener gets
     * the argument passed in, which is the loaded allow value, not the visibility just computed.
     */
    private void refreshExtendState(boolean force) {
        boolean need = extendAllowed && !isCharging() && !extended;
        setExtendButtonVisible(need);

        if (listener != null) {
            listener.onExtendStateChanged(force);
        }
    }

    /**
     * Draws only the cached values and does nothing while detached. Charging text uses the
     * charging colour. Fully charged replaces the time text and forces the level to 100. Charging
     * with 0 ms shows the estimating text.
     */
    public void updateDisplay() {
        if (getActivity() != null) {
            timeFormatter.setMillis(getRemainingMs());

            if (timeText != null) {
                timeText.setText(timeFormatter.formatLong(getActivity()));
            }

            int color =  isCharging() ? R.color.charging_color : R.color.black;

            if (timeText != null) {
                timeText.setTextColor(getResources().getColor(color));
            }

            if (batteryView != null) {
                batteryView.setLevel(getRemainingPercent());
                batteryView.setBatteryStatus(getBatteryState());
            }

            if (isCharging()) {
                if (isFullyCharged()) {
                    timeText.setText(getString(R.string.battery_fully_charged_desc));
                    timeDescText.setText(getString(R.string.battery_fully_charged_sub_desc));
                    batteryView.showFullyCharged();
                    batteryView.setLevel(100);
                } else {
                    int sub_desc = (chargeTimeMs == 0) ? R.string.estimating_notification_text : R.string.battery_charging_time_desc;
                    timeDescText.setText(getString(sub_desc));
                }
            } else {
                timeDescText.setText(R.string.battery_discharging_time_desc);
            }
        }
    }

    public synchronized void setExtendButtonVisible(boolean visible) {
        if (extendButton != null) {
            extendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isExtendAllowed() {
        return extendAllowed;
    }

    public void setExtendAllowed(boolean extendAllowed) {
        this.extendAllowed = extendAllowed;
    }
    
    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    /**
     * Gives the charge time while charging and the discharge time otherwise, matching the text
     * updateDisplay draws.
     */
    public long getRemainingMs() {
        return isCharging() ? chargeTimeMs : dischargeTimeMs;
    }

    public boolean isCharging() {
        return batteryState == 1;
    }

    /**
     * True only while charging at exactly 100 percent.
     */
    public boolean isFullyCharged() {
        return isCharging() && getRemainingPercent() == 100;
    }
    
    public int getBatteryState() {
        return batteryState;
    }

    public int getRemainingPercent() {
        return remainingPercent;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * At most one load is tracked; each new load cancels the previous one first.
     */
    private LoadStatusTask loadTask;

    private void loadExtendStatus() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        loadTask = new LoadStatusTask();
        loadTask.execute();
    }

    private class LoadStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread. When detached it returns the value already stored, unchanged.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Activity ctx = getActivity();
            if (ctx != null) {
                extendAllowed = OptimizationManager.getInstance(ctx).hasItems("manual");
            }

            return extendAllowed;
        }

        @Override
        protected void onPostExecute(Boolean allow) {
            super.onPostExecute(allow);

            // Back on the UI thread, where it is safe to change the button's visibility.
            refreshExtendState(allow);
        }
    }
    
    /**
     * Only change type 1 triggers a reload; other types are ignored.
     */
    @Override
    public void onModeChanged(int type, ModeSettings ms, ModeSettings fromSettings) {
        if (type == 1) {
            loadExtendStatus();
        }
    }
    
    /**
     * The product name is filled into the tip, the content and the body strings.
     * "In-App-Share-Menu" is passed along to the share popup.
     */
    private void showShareDialog(Context ctx) {
        String productName = ProductInfo.getString(ctx, "product_name");

        ShareUtils.showSharePopup(ctx, ctx.getString(R.string.ba_share_dialog_title), ctx.getString(R.string.ba_share_dialog_summary), 
                ctx.getString(R.string.share_dialog_tip, productName),
                ctx.getString(R.string.share_dialog_content, productName),
                ctx.getString(R.string.general_share_sl),
                ctx.getString(R.string.general_share_body, productName),
                "In-App-Share-Menu");
    }

    /**
     * Removes the click listener from the button before tearing down.
     */
    @Override
    public void onDestroy() {
        if (extendButton != null) {
            extendButton.setOnClickListener(null);
        }
        
        super.onDestroy();
    }
}
