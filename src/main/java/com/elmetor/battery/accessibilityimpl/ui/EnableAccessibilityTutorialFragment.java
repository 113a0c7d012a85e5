/*
 * Fragment form of the accessibility tutorial, choosing between an enable layout and a re-enable
 * layout from stored state. onInitialize sets layoutResId before any view exists. onCreateView
 * wires the enable button and the optional close button to this fragment. onClick either launches
 * the system accessibility settings and shows a delayed toast, or records a decline and closes the
 * host activity. onDestroy detaches both click listeners.
 */
package com.elmetor.battery.accessibilityimpl.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elmetor.accessibility.battery.AccessibilityGA;
import com.elmetor.accessibility.battery.AccessibilityStorage;
import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityServiceConnector;
import com.elmetor.analytics.api.Track;
import com.elmetor.resources.R;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.uninstall.UnInstallUuid;

public class EnableAccessibilityTutorialFragment extends SubPaneFragment implements
        View.OnClickListener {

    /**
     * Must be present in the layout, because its listener is set without a null check.
     */
    Button enableButton;
    /**
     * May be missing from the chosen layout; both places that use it check for null.
     */
    Button closeButton;

    @Override
    protected void onInitialize(Context activity) {

        super.onInitialize(activity);
        // Picks the re-enable layout when accessibility was turned off before
        try {
            // If the storage lookup throws, layoutResId keeps whatever the superclass set.
            if (!(AccessibilityStorage.getInstance(activity).isAccessibilityDisabled())) {
                // Storage reports that accessibility was not disabled before, so the first-time
                // enable layout is used.
                layoutResId = R.layout.enable_accessibility;
            } else {
                layoutResId = R.layout.reenable_accessibility;
            }
        } catch (Exception e) {

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The buttons are looked up in the superclass's root view; a layout without
        // enableAccessibility would throw a NullPointerException on the next line.
        View rootView = super.onCreateView(inflater, container,
                savedInstanceState);
        enableButton = (Button) rootView.findViewById(R.id.enableAccessibility);
        enableButton.setOnClickListener(this);
        closeButton = (Button) rootView.findViewById(R.id.closeAccessibility);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.enableAccessibility) {
            // Uses the same launch sequence as AccessibilityTutorial's enable button, but starts
            // from the host activity, which must be attached because getActivity() is
            // dereferenced.
            AccessibilityServiceConnector.getInstance(getActivity()).openSettings();
            Intent intent = new Intent(
                    Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NEW_TASK plus the clearing flags start settings in a fresh task, and NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the recent apps
            // list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity is read again when the runnable runs instead of being captured
                    // at click time, so a detach during the delay is noticed.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Rect padding = new Rect();
                    // Runs 500 ms later; skipped when the fragment is no longer attached by then.
                    padding.top = padding.bottom = (int) (activity.getResources().getDimension(R.dimen.enable_accessibility_toast_top_bottom) / activity.getResources().getDisplayMetrics().density);
                    // The int cast truncates the dp value; for example 45 px at density 3.0 gives
                    // 15 for left and right.
                    padding.right = padding.left = (int) (activity.getResources().getDimension(R.dimen.remember_memory_selection_right_left) / activity.getResources().getDisplayMetrics().density);
                    AccessibilityToast.showToast(activity, true,
                            R.string.accessibility_tutorial_toast, padding, 0);
                }
            }, 500);
        } else if (v.getId() == R.id.closeAccessibility) {
            try {
                // A storage failure is ignored, so the decline is still recorded and the activity
                // still finishes.
                AccessibilityStorage.getInstance(getActivity()).increaseTutorialDuration();
            } catch (Exception e) {

            }
            trackDeclined();
            getActivity().finish();
        }
    }

    private void trackDeclined() {
        // Defaults to an empty string when there is no host activity or intent; getStringExtra
        // returns null if the extra is missing, so the event can still carry null.
        String trigger = "";
        if (getActivity() != null && getActivity().getIntent() != null) {
            trigger = getActivity().getIntent().getStringExtra("Trigger");
        }
        Track.event(AccessibilityGA.GA_UNIQUE_ID.accessibility_declined.name ()).category("Application")
                .action(AccessibilityGA.ACTIONS.ACCESSIBILITY_DECLINED.getValue())
                .interactive(true).userInitiated()
                .userIdentifier(UnInstallUuid.getUuid(getActivity()))
                .feature("General")
                .screen("Application - Accessibility Guide")
                .desired(false)
                .trigger(trigger)
                .finish();
    }

    @Override
    public void onDestroy() {
        // Clearing the listeners removes the buttons' references to this fragment before it is
        // destroyed.
        if (enableButton != null) {
            enableButton.setOnClickListener(null);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
        super.onDestroy();
    }
}
