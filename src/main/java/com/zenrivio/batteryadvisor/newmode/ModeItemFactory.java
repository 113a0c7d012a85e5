/*
 * Builds rule parts from JSON for the rule manager: conditions become BatteryCondition and actions
 * become SettingAction, and a JSON parse error yields null instead of an exception.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

import org.json.JSONException;

public class ModeItemFactory implements RuleManager.RuleFactory {
    @Override
    public ModeCondition createCondition(Context context, String json) {
        BatteryCondition batteryCondition = null;
        try {
            // Null also comes back when parse rejects a range whose max is below its min.
            batteryCondition = BatteryCondition.parse(json);
        } catch (JSONException e) {
        }
        return batteryCondition;
    }

    @Override
    public ModeAction createAction(Context context, String json) {
        SettingAction settingAction = null;
        try {
            // Null also comes back when the JSON sets no method.
            settingAction = SettingAction.parse(json);
        } catch (JSONException e) {
        }
        return settingAction;
    }
}
