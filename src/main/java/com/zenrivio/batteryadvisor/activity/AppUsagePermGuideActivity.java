package com.zenrivio.batteryadvisor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.zenrivio.batteryoptimizer.R;

/**
 * Guide to the usage access permission, opened from the report's usage-permission card and the
 * permission entries: it says why the permission is needed, and its button opens the system's
 * usage access settings. The caller checks the permission again when this screen returns.
 */
public class AppUsagePermGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_usage_perm_guide);
        findViewById(R.id.app_usage_perm_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
