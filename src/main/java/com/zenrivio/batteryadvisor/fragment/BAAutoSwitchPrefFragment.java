/*
 * Preference screen with one on/off switch for automatic extension. onCreate loads the preference
 * XML and sets the switch from the stored config; each toggle is then compared with the stored
 * value and written to the "ba.cfg" store under "auto_extend".
 */
package com.zenrivio.batteryadvisor.fragment;

import com.zenrivio.batteryoptimizer.R;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.preference.OnOffPreference;

public class BAAutoSwitchPrefFragment extends PreferenceFragment
implements Preference.OnPreferenceChangeListener{
    public BAAutoSwitchPrefFragment() {
        super();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // A failed inflate is ignored; the lookup below may then find nothing, leaving the switch
        // unwired.
        try {
            inflatePreferenceXml(R.xml.ba_settings_autoswitch_popup);
        } catch (Exception e) {
        }
        
        OnOffPreference autostartEnbAlertCheck = (OnOffPreference) findPreference("pre_auto_extend");
        if (autostartEnbAlertCheck != null) {
            autostartEnbAlertCheck.setOnPreferenceChangeListener(this);
            autostartEnbAlertCheck.setChecked(BaConfig.isAutoExtend(getActivity()));
        }      
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        FragmentActivity activity = getActivity();
        
        if(activity == null) {
            return false;
        }

        if ("pre_auto_extend".equalsIgnoreCase(preference.getKey())) {
            final boolean value = (Boolean)newValue;

            boolean enabledNow = BaConfig.isAutoExtend(activity);
            // Returning false keeps the switch in its current state, so toggling to the value
            // already stored writes nothing.
            if (enabledNow == value) {
                // no change
                return false;
            }
            
            if (value) {
                BaStorageAgent.putBoolean(activity, "ba.cfg", "auto_extend", true);
                return true;
            } else {
                BaStorageAgent.putBoolean(activity, "ba.cfg", "auto_extend", false);
            }
        }
        // Returning true lets the switch take the new value; other keys pass through unchanged.
        return true;
    }
}
