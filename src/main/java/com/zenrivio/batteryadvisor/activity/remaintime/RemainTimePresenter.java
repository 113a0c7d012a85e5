/*
 * Listens for mode changes and shows a result toast listing the affected settings along with a
 * formatted remaining-battery-time text. onModeStateChanged computes that text from the current
 * manual mode's items, and onModeChanged builds the settings map and posts the toast through
 * TaskRunner. The time text must already have been set by an earlier onModeStateChanged call, or
 * no toast appears. While the tracker flag for the power-saving main screen is set, change types 2
 * and 4 show no toast.
 */
package com.zenrivio.batteryadvisor.activity.remaintime;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.batteryadvisor.activity.plugin.ActivityLifeCycleTrackPluginFactory;
import com.zenrivio.batteryadvisor.state.StateNotifier;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.ModeSettings;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.newmode.Setting;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryadvisor.toast.ResultToast;
import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.remaintimelib.RemainTimeManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemainTimePresenter implements StateNotifier.Listener, ModeManager.ModeChangeListener, ModeManager.ModeStateListener {

    private Context context;
    private String timeText = null;
    private long remainMinutes = 0L;

    public RemainTimePresenter(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onModeChanged(final int changeType, ModeSettings oldModeSettings, ModeSettings newModeSettings) {
        // Null settings objects are replaced with empty ones, so the code below never calls
        // getSettings on null.
        if (oldModeSettings == null) {
            oldModeSettings = new ModeSettings("");
        }
        if (newModeSettings == null) {
            newModeSettings = new ModeSettings("");
        }

        final Map<String, Object> values = new HashMap<String, Object>();

        // Type 1 keeps each key that appears in both the old and the new settings and takes the
        // new value. For example, old keys {a,b} and new keys {b,c} give {b: new b}. Empty keys
        // and smartdata are skipped, and a repeated key keeps its last value.
        if (changeType == 1) {
            List<Setting> oldSettings = oldModeSettings.getSettings();
            List<Setting> newSettings = newModeSettings.getSettings();
            for (Setting o : oldSettings) {
                for (Setting n : newSettings) {
                    if (!TextUtils.isEmpty(n.key) && n.key.equals(o.key) && !n.key.equals("smartdata")) {
                        values.put(n.key, n.value);
                    }
                }
            }
        } else if (changeType == 2 || changeType == 4) {
            List<Setting> settings = oldModeSettings.getSettings();
            for (Setting setting: settings) {
                if (!TextUtils.isEmpty(setting.key) && !setting.key.equals("smartdata")) {
                    values.put(setting.key, setting.value);
                }
            }
            // No toast while the power-saving main screen is showing
            if (isPsMainShowing()) {
                return;
            }
        }

        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // The toast needs at least one collected setting and a non-null time text,
                // otherwise it is silently skipped.
                if (!values.isEmpty() && timeText != null) {
                    ResultToast.showResultToast(context, values, changeType, timeText);
                }
            }
        });
    }

    private boolean isPsMainShowing() {
        return ActivityLifeCycleTrackPluginFactory.PsMainTracker.isPsMainVisible;
    }

    @Override
    public void onStateChanged() {
    }

    private String formatRemainTime(Map<String, Object> modeItems) {
        RemainTimeManager remainTimeManager;
        long remainTime;
        remainTimeManager = RemainTimeManager.getInstance(context);
        remainTime = remainTimeManager.estimateTime(modeItems);
        // Converts milliseconds to whole minutes, truncating the remainder; for example, 5,430,000
        // ms gives 90.
        remainMinutes = remainTime / (60 * 1000);

        TimeFormatter tf = new TimeFormatter(remainTime);

        return tf.formatLong(context);
    }

    @Override
    public void onModeStateChanged(int mode) {
        Map<String, Object> modeItems = new HashMap<String, Object>();
        // Only the items of the manual mode feed the estimate.
        ModeSettings settings = OptimizationManager.getInstance(context).getCurrentModeWithItems("manual");
        if ((settings != null) && (settings.getSettings() != null)) {
            for (Setting st: settings.getSettings()) {
                modeItems.put(st.key, st.value);
            }
        }

        // An empty item map leaves the previous timeText in place instead of clearing it.
        if (!modeItems.isEmpty()) {
            timeText = formatRemainTime(modeItems);
        }
    }
}
