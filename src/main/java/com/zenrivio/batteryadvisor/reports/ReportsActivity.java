/*
 * Shows the result of a boost or cleanup run. onCreate reads the report type and the saved amounts
 * from the launch intent, and showReport uses them to put one summary fragment into the report
 * container. The home button and the back key then decide, by report type, whether the screen just
 * closes or opens the storage cleaner or power saver screen first. Each creation also bumps the
 * boost count and may offer a shortcut dialog; the public getters expose the values read from the
 * intent.
 */
package com.zenrivio.batteryadvisor.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.status.PSMainActivity;
import com.zenrivio.batteryadvisor.sc.StorageCleanActivity;
import com.zenrivio.batteryadvisor.shortcut.CreateShortCutDialogFragment;
import com.zenrivio.batteryadvisor.shortcut.ShortcutHelper;
import com.zenrivio.batteryadvisor.utils.FragmentUtil;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;

/**
 * Responsible to take care of all end to end display of reports
 */
public class ReportsActivity extends BaseActivity {
    /**
     * Amounts saved per category, taken from the intent. They are -1 when the extra is absent, and
     * a value of zero or below makes the matching report fall back to the empty summary.
     */
    private long batterySave;
    private long memorySave;
    private long storageSave;
    private Context context;
    /**
     * Defaults to 1 when the extra is absent, which selects the quick boost branch in showReport
     * and the power saver route in onHomeClicked.
     */
    private int reportType;
    private boolean isEmpty;
    /**
     * Defaults to -1 when absent; it is only read back through getAlertState.
     */
    private int alertState;
    private String socialAppName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        Intent launchIntent = getIntent();
        reportType = launchIntent.getIntExtra("report_type", 1);
        batterySave = launchIntent.getLongExtra("extra_report_type_battery_value", -1);
        memorySave = launchIntent.getLongExtra("extra_report_type_memory_value", -1);
        storageSave = launchIntent.getLongExtra("extra_report_type_storage_value", -1);
        isEmpty = launchIntent.getBooleanExtra("extra_report_type_empty", false);
        alertState = launchIntent.getIntExtra("extra_report_type_alert_state", -1);
        socialAppName = launchIntent.getStringExtra("extra_report_type_social_app_name");

        DebugLog.debug("ReportsActivity", "mReportType=" + reportType + ";mBatterySave=" + batterySave + ";mMemorySave=" + memorySave + ";mStorageSave=" + storageSave + ";mIsEmpty=" + isEmpty);

        context = getApplicationContext();

        // Must run after the extras are read, because showReport branches only on these fields.
        showReport();

        // The count rises on every creation, before the check that decides whether the shortcut
        // dialog is due.
        ShortcutHelper.incrementBoostCount(ReportsActivity.this);

        if (ShortcutHelper.shouldShowShortcut(ReportsActivity.this)) {
            CreateShortCutDialogFragment shortcutDialogFragment = new CreateShortCutDialogFragment();
            shortcutDialogFragment.show(getSupportFragmentManager(), "tag");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Wired here, after setContentView in onCreate has inflated the layout that holds
        // actionbar_home.
        setupHomeButton();
    }

    /**
     * Picks a single fragment for ll_report_container. It uses the empty summary when isEmpty is
     * set or when the amount for the report's category is zero or below. Otherwise it records a
     * success in ReportCardStats and shows the matching report. A type with no case here adds no
     * fragment at all.
     */
    private void showReport() {
        if (DebugLog.isLoggable("ReportsActivity", Log.DEBUG)) {
            DebugLog.debug("ReportsActivity", "mBatterySave=" + batterySave + ";mMemorySave=" + memorySave + ";mStorageSave=" + storageSave  + ";isEmpry=" + isEmpty);
        }

        if (isEmpty) {
            FragmentUtil.startFragment(ReportsActivity.this, EmptySummaryReportFragment.class.getCanonicalName(), R.id.ll_report_container, "quick_boost_report", null, null);
        } else {
                switch (reportType) {
                    case 1:
                    case 19:
                        // Quick boost shows a report if any one amount is positive. For example,
                        // battery -1, memory 0 and storage 2048 still reach
                        // QuickBoostReportFragment, and only all three at zero or below give the
                        // empty summary.
                        if (batterySave <= 0 && memorySave <= 0 && storageSave<=0) {
                            FragmentUtil.startFragment(ReportsActivity.this, EmptySummaryReportFragment.class.getCanonicalName(), R.id.ll_report_container, "quick_boost_report", null, null);
                        } else {
                            ReportCardStats.incrementSuccessCount(ReportsActivity.this);
                            FragmentUtil.startFragment(ReportsActivity.this, QuickBoostReportFragment.class.getCanonicalName(), R.id.ll_report_container, "quick_boost_report", null, null);
                        }
                        break;
                    case 2:
                        if (DebugLog.isLoggable("ReportsActivity", 0)) {
                            DebugLog.debug("ReportsActivity", "showReport memory");
                        }
                        if (memorySave <= 0) {
                            FragmentUtil.startFragment(ReportsActivity.this, EmptySummaryReportFragment.class.getCanonicalName(), R.id.ll_report_container, "empty_report", null, null);
                        } else {
                            ReportCardStats.incrementSuccessCount(ReportsActivity.this);
                            FragmentUtil.startFragment(ReportsActivity.this, CommonReportFragment.class.getCanonicalName(), R.id.ll_report_container, "memory_report", null, null);
                        }
                        break;
                    case 4:
                        if (DebugLog.isLoggable("ReportsActivity", 0)) {
                            DebugLog.debug("ReportsActivity", "showReport battery");
                        }
                        if (batterySave <= 0) {
                            FragmentUtil.startFragment(ReportsActivity.this, EmptySummaryReportFragment.class.getCanonicalName(), R.id.ll_report_container, "empty_report", null, null);
                        } else {
                            ReportCardStats.incrementSuccessCount(ReportsActivity.this);
                            FragmentUtil.startFragment(ReportsActivity.this, CommonReportFragment.class.getCanonicalName(), R.id.ll_report_container, "battery_report", null, null);
                        }
                        break;
                    // Types 7, 8 and 3 below give the same fragment and tag and differ only in
                    // their log message.
                    case 7:
                    case 8:
                        if (DebugLog.isLoggable("ReportsActivity", 0)) {
                            DebugLog.debug("ReportsActivity", "showReport storage:7");
                        }
                        if (storageSave <= 0) {
                            FragmentUtil.startFragment(ReportsActivity.this, EmptySummaryReportFragment.class.getCanonicalName(), R.id.ll_report_container, "empty_report", null, null);
                        } else {
                            ReportCardStats.incrementSuccessCount(ReportsActivity.this);
                            FragmentUtil.startFragment(ReportsActivity.this, CommonReportFragment.class.getCanonicalName(), R.id.ll_report_container, "storage_report", null, null);
                        }
                        break;
                    case 3:
                        if (DebugLog.isLoggable("ReportsActivity", 0)) {
                            DebugLog.debug("ReportsActivity", "showReport storage");
                        }
                        if (storageSave <= 0) {
                            FragmentUtil.startFragment(ReportsActivity.this, EmptySummaryReportFragment.class.getCanonicalName(), R.id.ll_report_container, "empty_report", null, null);
                        } else {
                            ReportCardStats.incrementSuccessCount(ReportsActivity.this);
                            FragmentUtil.startFragment(ReportsActivity.this, CommonReportFragment.class.getCanonicalName(), R.id.ll_report_container, "storage_report", null, null);
                        }
                        break;
                    // These types are judged by the storage amount under their own tag, and going
                    // home from them opens StorageCleanActivity.
                    case 9:
                    case 16:
                    case 17:
                    case 18:
                        {
                            if (storageSave <= 0) {
                                FragmentUtil.startFragment(ReportsActivity.this, EmptySummaryReportFragment.class.getCanonicalName(), R.id.ll_report_container, "empty_report", null, null);
                            } else {
                                ReportCardStats.incrementSuccessCount(ReportsActivity.this);
                                FragmentUtil.startFragment(ReportsActivity.this, CommonReportFragment.class.getCanonicalName(), R.id.ll_report_container, "storage_report_similar", null, null);
                            }
                        }
                        break;
                }
        }
    }

    public int getReportType() {
        return reportType;
    }

    public int getAlertState() {
        return alertState;
    }

    /**
     * Expects the inflated layout to contain actionbar_home; the click routes through
     * onHomeClicked, like the back key.
     */
    private void setupHomeButton() {
        View view = findViewById(R.id.actionbar_home);
        view.setEnabled(true);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHomeClicked();
            }
        });
    }

    /**
     * Types 3, 7, 8 and 19 just finish. Types 9 and 16 to 18 open StorageCleanActivity first.
     * Every other type, including 1, 2 and 4, goes to the power saver screen.
     */
    private void onHomeClicked() {
        if (reportType == 3
                || reportType == 7
                || reportType == 8
                || reportType == 19)  {
            finish();
        } else if (reportType == 9
                || reportType == 16
                || reportType == 17
                || reportType == 18) {
            startActivity(new Intent(ReportsActivity.this, StorageCleanActivity.class));
            finish();
        } else {
            launchPowerSaver();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press (repeat count 0) counts as navigation and is consumed. A held
        // back key falls through to default and, like every other key, goes to the superclass.
        boolean handled = true;
        boolean callSuper = false;
        int repeat = event.getRepeatCount();

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (repeat == 0) {
                    onHomeClicked();
                    break;
                }
            default:
                callSuper = true;
                break;
        }
        if (callSuper) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Finishing after starting PSMainActivity takes the report off the back stack, so back from
     * the power saver does not return here.
     */
    private void launchPowerSaver() {
        Intent intent = new Intent(this, PSMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * These return the raw intent values, so -1 still means the extra was missing.
     */
    public long getBatterySave() {
        return batterySave;
    }

    public long getMemorySave(){
        return memorySave;
    }

    public long getStorageSave(){
        return storageSave;
    }

}
