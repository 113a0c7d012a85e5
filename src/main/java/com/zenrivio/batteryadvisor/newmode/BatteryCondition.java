/*
 * Decides whether a battery-driven rule condition holds, and keeps the JSON text that describes
 * it. parse reads a percentage range, a mode name and an optional airplane setting from a JSON
 * object. matches requires all three checks to pass against live state: the battery percentage
 * from BatteryStatusManager, the restore-mode name from the ModeManager, and the system
 * airplane-mode flag. setRange changes the range and rebuilds the stored JSON with toJson, so
 * getJson keeps describing the current bounds.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenrivio.utils.BatteryMonitor;
import com.zenrivio.utils.BatteryStatusManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatteryCondition implements ModeCondition {
    /**
     * Null means airplane mode is not checked at all.
     */
    private String mAirplaneMode = null;
    private String mJson = null;
    private int mMaxLevel = 0;
    private String mMode = null;
    private int mMinLevel = 0;
    private String mName = null;

    @Override
    public String getJson() {
        return this.mJson;
    }

    @Override
    public boolean matches(Context context) {
        return matchesBatteryLevel(context) && matchesMode(context) && matchesAirplaneMode(context);
    }

    private boolean matchesAirplaneMode(Context context) {
        if (this.mAirplaneMode != null) {
            boolean enabled = isAirplaneModeOn(context);
            // With "on" this passes only while airplane mode is enabled, and with "off" only while
            // it is disabled; any other text fails both tests and returns false.
            if (!("on".equals(this.mAirplaneMode) && enabled)) {
                if (!("off".equals(this.mAirplaneMode) && !enabled)) {
                    return false;
                }
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isAirplaneModeOnGlobal(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on") > 0;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    private boolean isAirplaneModeOn(Context context) {
        // From API 17 the flag is read from Settings.Global, and before that from Settings.System;
        // a missing setting counts as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isAirplaneModeOnGlobal(context);
        }
        try {
            return Settings.System.getInt(context.getContentResolver(), "airplane_mode_on") > 0;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    private boolean matchesMode(Context context) {
        boolean matched = false;
        ModeManager manager = OptimizationManager.getInstance(context).getModeManager();
        if (manager != null) {
            String orginMode = manager.peekRestoreModeName();
            // Matches when the condition names "All", when it equals the mode to be restored, or
            // when both names are null or empty; a null ModeManager never matches.
            if ("All".equals(this.mMode) || (this.mMode != null && this.mMode.equals(orginMode)) || (TextUtils.isEmpty(orginMode) && TextUtils.isEmpty(this.mMode))) {
                matched = true;
            }
        }
        return matched;
    }

    private boolean matchesBatteryLevel(Context context) {
        BatteryMonitor.BatteryInfo2 bi;
        boolean matched = false;
        BatteryStatusManager manager = BatteryStatusManager.getInstance(context);
        if (manager != null) {
            bi = manager.getBatteryInfo();
            // A missing reading, a zero scale, a zero level or a level above the scale never
            // matches, and this also keeps the division below from dividing by zero.
            if (!(bi == null || bi.scale == 0 || bi.level == 0 || bi.level > bi.scale)) {
                // Integer percentage, rounded down: level 45 on scale 50 gives 90, and level 1 on
                // scale 3 gives 33.
                int percent = (bi.level * 100) / bi.scale;
                // The upper bound is exclusive, except for a maximum of 100.
                if ((percent < this.mMaxLevel || (100 == this.mMaxLevel && percent <= this.mMaxLevel)) && percent >= this.mMinLevel) {
                    // With min 20 and max 50, a reading of 49 matches and 50 does not; with max
                    // 100, a full 100 matches.
                    matched = true;
                }
            }
        }
        return matched;
    }

    @Override
    public Object clone() {
        // Copies all six fields, including the JSON text, so the copy serializes and matches like
        // the original.
        BatteryCondition condition = new BatteryCondition();
        condition.mName = this.mName;
        condition.mJson = this.mJson;
        condition.mMode = this.mMode;
        condition.mAirplaneMode = this.mAirplaneMode;
        condition.mMaxLevel = this.mMaxLevel;
        condition.mMinLevel = this.mMinLevel;
        return condition;
    }

    public static BatteryCondition parse(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        BatteryCondition condition = new BatteryCondition();
        condition.mName = jo.getString("name");
        condition.mJson = json;
        JSONObject parameters = jo.optJSONObject("parameters");
        if (parameters != null) {
            JSONObject range = parameters.optJSONObject("range");
            // Without a range both levels stay 0, and matchesBatteryLevel then never matches,
            // since no percentage is below 0.
            if (range != null) {
                condition.mMaxLevel = range.getInt("max");
                condition.mMinLevel = range.getInt("min");
            }
            // Once a parameters object is present, mode is required; a missing airplane entry is
            // swallowed and leaves that check disabled.
            condition.mMode = parameters.getString("mode");
            try {
                condition.mAirplaneMode = parameters.getString("airplane");
            } catch (JSONException e) {
            }
        }
        // An inverted range makes parse return null, so callers must check for null; equal bounds
        // are accepted.
        if (condition.mMaxLevel < condition.mMinLevel) {
            return null;
        }
        return condition;
    }

    /**
     * Builds JSON text with single-quoted keys. The name and mode are written as escaped JSON
     * strings.
     */
    private static String toJson(BatteryCondition condition) {
        StringBuilder jb = new StringBuilder();
        jb.append("{").append("'").append("name").append("'").append(":").append(JSONObject.quote(condition.mName)).append(",").append("'").append("parameters").append("'").append(":").append("{").append("'").append("range").append("'").append(":").append("{").append("'").append("min").append("'").append(":").append(condition.mMinLevel).append(",").append("'").append("max").append("'").append(":").append(condition.mMaxLevel).append("}").append(",").append("'").append("mode").append("'").append(":").append(JSONObject.quote(String.valueOf(condition.mMode)));
        // The airplane value is written inside single quotes exactly as stored, without the
        // escaping JSONObject.quote gives the name and mode.
        if (condition.mAirplaneMode != null) {
            jb.append(",").append("'").append("airplane").append("'").append(":").append("'").append(condition.mAirplaneMode).append("'");
        }
        jb.append("}").append("}");
        return jb.toString();
    }

    public void setRange(int min, int max) {
        // Only a strictly increasing pair is accepted; equal or inverted bounds leave both the
        // range and the JSON unchanged, with no signal to the caller.
        if (min < max) {
            this.mMaxLevel = max;
            this.mMinLevel = min;
            // For example, setRange(20, 50) stores a range object with min 20 and max 50.
            this.mJson = toJson(this);
        }
    }

    public int getMaxLevel() {
        return this.mMaxLevel;
    }

    public int getMinLevel() {
        return this.mMinLevel;
    }
}
