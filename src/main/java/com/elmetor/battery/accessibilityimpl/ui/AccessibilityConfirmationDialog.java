/*
 * Shows a granted-accessibility toast and records an analytics event as soon as the activity is
 * created, then closes itself without setting any layout. onCreate builds a padding rectangle from
 * two dimension resources, passes it to AccessibilityToast, calls trackGranted and finishes.
 * onClick and ensureResources also call trackGranted, so each of those paths records the granted
 * event again when it is taken.
 */
package com.elmetor.battery.accessibilityimpl.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.analytics.api.Track;
import com.elmetor.resources.R;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.uninstall.UnInstallUuid;

public class AccessibilityConfirmationDialog extends BaseActivity implements
        View.OnClickListener {

    final String tag = "AccessibilityCOnfirmationDialog";

    boolean handled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rect padding = new Rect();
        DebugLog.debug(tag, "onCreate " + (getIntent() != null ? getIntent().toString() : " unknown intent"));
        // getDimension returns pixels, so dividing by density gives a dp count that the int cast
        // truncates; for example 30 px at density 2.0 gives 15 for both top and bottom.
        padding.top = padding.bottom = (int) (getResources().getDimension(R.dimen.enable_accessibility_toast_top_bottom) / getResources().getDisplayMetrics().density);
        padding.right = padding.left = (int) (getResources().getDimension(R.dimen.remember_memory_selection_right_left) / getResources().getDisplayMetrics().density);
        // Shows the confirmation as a toast and closes the activity right away
        AccessibilityToast.showToastWithMessage(
                this,
                false,
                getResources().getString(R.string.confirmationDialogHeader),
                getResources()
                        .getString(
                                R.string.confirmationDialogmessage),
                padding, 0);
        trackGranted();
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirmationdialogtextview) {
            trackGranted();
            finish();
        }
    }

    @Override
    public boolean ensureResources() {
        trackGranted();
        return false;
    }

    /**
     * Sends the accessibility_granted event with the uninstall UUID, desired=true and
     * Accessibility.State=on; there is no try block, so an exception from Track reaches the
     * caller.
     */
    private void trackGranted() {
        Track.event(AccessibilityGA.GA_UNIQUE_ID.accessibility_granted.name ()).category("Application")
                .action(AccessibilityGA.ACTIONS.ACCESSIBILITY_GRANTED.getValue()).interactive(false).userInitiated()
                .userIdentifier( UnInstallUuid.getUuid(getApplicationContext())).desired(true)
                .feature("General").add("Accessibility.State", "on")
                .finish();
    }

}
