package com.zenrivio.batteryadvisor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenrivio.app.IntentHelper;
import com.zenrivio.batteryadvisor.utils.PreferenceKeys;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.license.LicenseManagerDelegate;

/**
 * The EULA screen, opened by BAInitTaskFragment with com.zenrivio.batteryoptimizer.action.Eula
 * while the EULA has not been accepted. Accept stores is_eula_accepted in the default preferences,
 * where BAInitTaskFragment and BaLicenseService read it, and goes on to the home action; Decline
 * leaves the app.
 */
public class EulaActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.eula_screen);
        findViewById(R.id.eula_accept).setOnClickListener(this);
        findViewById(R.id.eula_decline).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.eula_accept) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean(PreferenceKeys.isEulaAccepted, true).commit();
            // The licensed features turn on with the acceptance: their components hear it now.
            new LicenseManagerDelegate(getApplicationContext()).notifyListenersAsync();
            startActivity(IntentHelper.createPackageIntent(this, "com.zenrivio.batteryoptimizer.action.Main"));
        }
        finish();
    }
}
