/*
 * Settings screen on the two-pane layout that reports a settings-opened event, sets the page
 * title, and can jump to a section named by the last segment of the launching intent's action.
 * That name is stored when the intent arrives and applied in onStart. subSwitchCount counts the
 * sub-pane levels that were opened. It survives recreation through saved state and lets back
 * navigation stay inside the activity in single-pane mode.
 */
package com.zenrivio.app;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.resources.ResourceIds;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.Titled;
import com.zenrivio.reporting.ReportManager;

public class SettingsActivity extends TwoPaneActivity {
    private String pendingAction;
    private String lastAction;
    private int subSwitchCount = 0;

    public SettingsActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_screen);
        /* Google analytics for easytracker */
        DebugLog.info("SettingsActivity", "EasyTracker Added Settings------>");
        ReportManager.getInstance().trackEvent(getString(ResourceIds.StringIds.ga_category_menu), getString(ResourceIds.StringIds.ga_action_settings), getString(ResourceIds.StringIds.ga_label_settings_selected), 0L);
        View view = this.findViewById(R.id.pageTitle);
        if(view != null && view instanceof TextView) {
            ((TextView)view).setText(ResourceIds.StringIds.menu_settings);
        }

        // On recreation the saved state already restores the screen, so the launch intent is not
        // applied a second time.
        if(savedInstanceState == null) {
            this.pendingAction = this.extractActionName(this.getIntent());
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.pendingAction = this.extractActionName(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An action with no matching fragment is dropped without navigating but is still recorded
        // as lastAction.
        if(this.pendingAction != null) {
            if(this.findFragmentByWho(this.pendingAction) != null) {
                // Starting at -1 means that one counted sub-pane attachment during the selection
                // brings the count to 0, so canGoBack does not treat that jump as a level to back
                // out of.
                this.subSwitchCount = -1;
                this.selectMainItem(this.pendingAction);
            }

            this.lastAction = this.pendingAction;
            this.pendingAction = null;
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // In two-pane mode the sub-pane view is hidden while no sub-pane fragment has been added.
        if(this.isTwoPane()) {
            if(!this.isSubPaneAdded()) {
                View paneView = this.findViewById(R.id.subPane);
                if(paneView != null) {
                    paneView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mfe:settings:switch_sub", this.subSwitchCount);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.subSwitchCount = savedInstanceState.getInt("mfe:settings:switch_sub", this.subSwitchCount);
    }

    @Override
    protected void onSubPaneAttached(FragmentHolder fragment) {
        super.onSubPaneAttached(fragment);
        if(fragment != null) {
            // The wrapped fragment must be a FragmentEx for this cast to succeed.
            FragmentEx sub = (FragmentEx) fragment.getWrapped();
            if(sub instanceof Titled) {
                // Non-Titled fragments and fragments titled with the marker DONT_COUNT_LEVEL_PREF
                // add no level.
                if(!"DONT_COUNT_LEVEL_PREF".equals(((Titled)sub).getTitle())) {
                    ++this.subSwitchCount;
                }
            }
        }

    }

    @Override
    protected boolean canGoBack() {
        // The && binds first. For example, single-pane with a count of 2 returns true, while
        // two-pane with one back-stack entry returns false whatever the count.
        return !this.isTwoPane() && this.subSwitchCount > 0 || this.supportFragmentManagerWrapper().getBackStackEntryCount() > 1;
    }

    // Returns the part of the intent action after its last '.', or null if there is none.
    protected String extractActionName(Intent intent) {
        String name;
        String action = intent.getAction();
        if(action == null) {
            return null;
        }
        // 46 is the '.' character; for "a.b.Settings" the result is "Settings". A null action
        // yields null.
        int index = action.lastIndexOf(46);
        // With no '.', as in "Settings", the result is null; an action that ends in '.' yields an
        // empty name.
        if(index >= 0) {
            name = action.substring(index + 1);
        } else {
            name = null;
        }

        return name;
    }
}
