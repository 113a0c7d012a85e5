package com.zenrivio.batteryadvisor.status;

import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.fragment.SettingsMenu;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.fragment.FragmentManagerWrapper;

/**
 * The home status page, for com.zenrivio.batteryoptimizer.action.Main and action.Boost: hosts
 * PSMainFragment, which reads the action from this activity's intent when it resumes.
 */
public class PSMainActivity extends BaseActivity {
    private static final String FRAGMENT_TAG = "PSMainFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps_main_screen);

        FragmentManagerWrapper fm = supportFragmentManagerWrapper();
        // On recreation the fragment manager has restored the fragment already.
        if (fm.findFragmentByTag(FRAGMENT_TAG) == null) {
            // The settings item of the options menu comes with the page (SettingsMenu shows no view).
            fm.beginTransaction().add(R.id.ps_main_container, new PSMainFragment(), FRAGMENT_TAG)
                    .add(0, new SettingsMenu(), "SettingsMenu").commitAllowingStateLoss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A boost from a notification reaches a running home page here.
        setIntent(intent);
    }
}
