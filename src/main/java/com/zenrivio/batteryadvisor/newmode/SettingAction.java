/*
 * Rule action parsed from JSON that tells the mode manager to change mode according to a method
 * string. parse keeps the source text and reads name, method and mode, and returns null when no
 * method is set. apply maps optimize and set to switchMode with true and false as the second
 * argument, and restore to restoreMode. apply returns true whenever a mode manager exists, even
 * for an unknown method that changes nothing.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAction implements ModeAction {
    private String mName = null;
    private String mJson = null;
    private String mMethod = null;
    private String mMode = null;

    @Override
    public Object clone() {
        SettingAction action = new SettingAction();
        action.mName = mName;
        action.mJson = mJson;
        action.mMethod = mMethod;
        action.mMode = mMode;
        return action;
    }

    @Override
    public String getJson() {
        return mJson;
    }

    public String getMode() {
        return mMode;
    }

    public static SettingAction parse(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        SettingAction action = new SettingAction();
        action.mJson = json;
        action.mName = jo.getString("name");
        JSONObject parameters = jo.optJSONObject("parameters");
        if (parameters != null) {
            // Once parameters exists, both method and mode are required, and a missing key throws
            // JSONException.
            action.mMethod = parameters.getString("method");
            action.mMode = parameters.getString("mode");
        }
        // Without parameters the method stays null, so parse returns null.
        if (TextUtils.isEmpty(action.mMethod)) {
            action = null;
        }
        return action;
    }

    @Override
    public boolean apply(Context context) {
        boolean ret = false;
        // Without a mode manager nothing is done and the result is false.
        ModeManager modeManager = OptimizationManager.getInstance(context).getModeManager();
        if (modeManager != null) {
            if ("optimize".equals(this.mMethod)) {
                modeManager.switchMode(modeManager.getMode(this.mMode), true);
            } else if ("set".equals(this.mMethod)) {
                modeManager.switchMode(modeManager.getMode(this.mMode), false);
            } else if ("restore".equals(this.mMethod)) {
                modeManager.restoreMode(this.mMode);
            }
            ret = true;
        }
        return ret;
    }
}
