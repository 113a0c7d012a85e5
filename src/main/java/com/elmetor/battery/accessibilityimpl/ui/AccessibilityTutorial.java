/*
 * Guides the user to the system accessibility settings and waits for the accessibility service to
 * connect. onCreate records a "requested" analytics event with the Trigger extra and registers the
 * activity as a ServiceCallback on AccessibilityServiceConnector. The enable button opens settings
 * and shows a toast 500 ms later. When the connector calls onComplete, the activity opens
 * AccessibilityConfirmationDialog and closes; onResume also closes it when accessibility is
 * already on. Leaving through the home button or ensureResources records a "declined" event, and
 * the listener is removed in onComplete and onDestroy.
 */
package com.elmetor.battery.accessibilityimpl.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityServiceConnector;
import com.elmetor.accessibility.vesioncontrol.controller.ServiceCallback;
import com.elmetor.analytics.api.Track;
import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.elmetor.resources.R;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.uninstall.UnInstallUuid;

public class AccessibilityTutorial extends BaseActivity implements
        View.OnClickListener, ServiceCallback {

    /**
     * Value of the "Trigger" intent extra, null when the extra is absent; it is attached to both
     * the requested and declined events.
     */
    String trigger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessibilitytutorial);
        trigger = getIntent().getStringExtra("Trigger");

        trackRequested();
        AccessibilityServiceConnector.getInstance(getApplicationContext()).addListener(this);
        try {
            // Reveals the extra description only when storage reports accessibility as disabled;
            // any exception is swallowed, so the view keeps the visibility set in the layout.
            if (AccessibilityStorage.getInstance(getApplicationContext()).isAccessibilityDisabled()) {
                findViewById(R.id.contentdescription).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupHomeButton();
    }

    private final void setupHomeButton() {

        View leftbtn = findViewById(R.id.actionbar_home);

        leftbtn.setEnabled(true);
        leftbtn.setClickable(true);
        leftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A storage failure is ignored, so the decline is still tracked and the
                    // activity still closes.
                    AccessibilityStorage.getInstance(getApplicationContext()).increaseTutorialDuration();
                } catch (Exception e) {
                }
                trackDeclined();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(R.string.accessibility_tutotial_header);
        // Handles the return from the settings screen: if accessibility is now enabled, the
        // tutorial closes without waiting for onComplete.
        if (BAAccessibilityManager.getInstance().isAccessibilityEnabled(
                getApplicationContext())) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown, so the connector no longer holds this
        // activity as a listener.
        AccessibilityServiceConnector.getInstance(getApplicationContext()).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.enableAccessibility) {
            AccessibilityServiceConnector.getInstance(getApplicationContext()).openSettings();
            Intent intent = new Intent(
                    Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NEW_TASK is required because the intent is started from the application context
            // rather than an activity; NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings
            // screen out of the back stack and the recent apps list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getApplicationContext().startActivity(intent);
            AccessibilityServiceConnector.getInstance(getApplicationContext()).addListener(this);
            // Posted 500 ms after settings is launched; the padding is computed as in
            // AccessibilityConfirmationDialog, as dp values truncated to int.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Rect padding = new Rect();
                    padding.top = padding.bottom = (int) (getResources().getDimension(R.dimen.enable_accessibility_toast_top_bottom) / getResources().getDisplayMetrics().density);
                    padding.right = padding.left = (int) (getResources().getDimension(R.dimen.remember_memory_selection_right_left) / getResources().getDisplayMetrics().density);
                    AccessibilityToast.showToast(getApplicationContext(), true,
                            R.string.accessibility_tutorial_toast, padding, 0);

                }
            }, 500);
        }
    }

    @Override
    public boolean ensureResources() {
        // Extends the tutorial duration in storage, ignoring any error, records the decline and
        // returns false.
        DebugLog.debug("AccessibilityTutorial", "Backkey pressed update the time for new tutorial");
        try {

            AccessibilityStorage.getInstance(getApplicationContext()).increaseTutorialDuration();
        } catch (Exception e) {
        }
        trackDeclined();
        return false;
    }


    @Override
    public void notifyMessage(String message) {

    }

    @Override
    public void onComplete() {
        // Called by the connector once the service connects; the listener is removed before the
        // confirmation dialog is launched, so this activity receives no further connector
        // callbacks.
        DebugLog.debug("AccessibilityTutorial", "Accessibility connected");
        AccessibilityServiceConnector.getInstance(getApplicationContext()).removeListener(this);
        startActivity(new Intent(getApplicationContext(), AccessibilityConfirmationDialog.class));
        finish();
    }

    @Override
    public void notifyProgress(int progress) {

    }

    @Override
    public void notifyState(int state) {

    }

    private void trackRequested() {
        // Any exception from building or sending the event is swallowed so that onCreate
        // continues; trackDeclined has no such guard.
        try {
            Track.event(AccessibilityGA.GA_UNIQUE_ID.accessibility_requested.name ()).category("Application")
                    .action(AccessibilityGA.ACTIONS.ACCESSIBILITY_REQUESTED.getValue())
                    .interactive(true).userInitiated()
                    .userIdentifier(UnInstallUuid.getUuid(getApplicationContext()))
                    .feature("General")
                    .screen("Application - Accessibility Guide")
                    .trigger(trigger)
                    .finish();
        } catch (Exception e) {
        }
    }

    private void trackDeclined() {
        Track.event(AccessibilityGA.GA_UNIQUE_ID.accessibility_declined.name ()).category("Application")
                .action(AccessibilityGA.ACTIONS.ACCESSIBILITY_DECLINED.getValue())
                .interactive(true).userInitiated()
                .userIdentifier(UnInstallUuid.getUuid(getApplicationContext()))
                .feature("General")
                .screen("Application - Accessibility Guide")
                .desired(false)
                .trigger(trigger)
                .finish();
    }
}
