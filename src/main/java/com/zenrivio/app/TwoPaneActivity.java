/*
 * Base activity for layouts with main pane and sub pane containers, where a twoPaneIndicator view
 * marks the two pane layout. Attached fragments are routed by container id. The main pane fragment
 * is remembered. A sub pane fragment gets this activity as its status listener, and in single pane
 * mode it hides the main pane. After creation, and whenever the superclass's ensureResources
 * fails, the main pane's visibility is matched to whether a sub pane exists, and back navigation
 * pops the fragment back stack.
 */
package com.zenrivio.app;

import com.zenrivio.batteryoptimizer.R;
import android.os.Bundle;

import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.FragmentTransactionWrapper;
import com.zenrivio.fragment.toolkit.InflatableFragment;
import com.zenrivio.fragment.toolkit.MainPaneFragment;
import com.zenrivio.utils.MenuUtils;

public class TwoPaneActivity extends BaseActivity implements InflatableFragment.StatusChangeListener {
    protected MainPaneFragment mainPane;
    /**
     * Recomputed on each content change, so it is only meaningful after setContentView.
     */
    private boolean twoPane;

    public TwoPaneActivity() {
    }

    public boolean isTwoPane() {
        return this.twoPane;
    }

    public boolean isSubPaneAdded() {
        FragmentHolder holder = this.supportFragmentManagerWrapper().findFragmentById(R.id.subPane);
        // A fragment found under subPane that is not currently added doesn't count.
        return holder != null && holder.isAdded();
    }

    @Override
    public void handleAttachFragment(FragmentHolder fragment) {
        super.handleAttachFragment(fragment);
        int id = fragment.getId();
        if(id == R.id.subPane) {
            this.onSubPaneAttached(fragment);
        } else if(id == R.id.mainPane) {
            this.onMainPaneAttached(fragment);
        }

    }

    @Override
    public void onStatusChanged(FragmentHolder fragment) {
        // Any status change of a fragment in the sub pane is handled as a detachment, which
        // refreshes the options menu.
        if(fragment.getId() == R.id.subPane) {
            this.onSubPaneDetached(fragment);
        }

    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        this.twoPane = this.findViewById(R.id.twoPaneIndicator) != null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs pending transactions first, so isSubPaneAdded sees fragments added or restored
        // during creation.
        this.supportFragmentManagerWrapper().executePendingTransactions();
        boolean twoPaneLayout = this.isTwoPane();
        boolean subPaneAdded = this.isSubPaneAdded();
        // Example: in single pane mode with a sub pane added, the main pane is hidden. Without a
        // sub pane it is shown, and in two pane mode it is always shown.
        this.setMainPaneVisible(twoPaneLayout || !subPaneAdded);
        if(twoPaneLayout && !subPaneAdded) {
            this.focusFirstMainItem();
        }

    }

    @Override
    public boolean ensureResources() {
        if(!super.ensureResources()) {
            if(!this.canGoBack()) {
                this.finish();
            } else {
                FragmentManagerWrapper manager = this.supportFragmentManagerWrapper();
                // In single pane mode, popping the last back stack entry returns to the main pane,
                // so the main pane is made visible before the pop.
                if(!this.isTwoPane() && manager.getBackStackEntryCount() == 1) {
                    this.setMainPaneVisible(true);
                }

                if(!manager.popBackStackImmediate()) {
                    this.finish();
                }
            }
        }

        // Always returns true, after either popping the back stack or finishing the activity.
        return true;
    }

    protected void onMainPaneAttached(FragmentHolder fragment) {
        if(fragment.getWrapped() instanceof MainPaneFragment) {
            this.mainPane = (MainPaneFragment)fragment.getWrapped();
        }

    }

    protected void onSubPaneAttached(FragmentHolder fragment) {
        if(fragment.getWrapped() instanceof InflatableFragment) {
            ((InflatableFragment)fragment.getWrapped()).setOnStatusChangeListener(this);
        }

        // Hide a visible fragment that is not the current sub pane content.
        if(!this.isSubPaneFragment(fragment) && !fragment.isHidden()) {
            FragmentTransactionWrapper transaction = this.supportFragmentManagerWrapper().beginTransaction();
            transaction.hide(fragment.getWrapped());
            transaction.commit();
        }

        // Only one pane fits in single pane mode, so the main pane makes way for the attached sub
        // pane.
        if(!this.isTwoPane()) {
            this.setMainPaneVisible(false);
        }

    }

    protected void onSubPaneDetached(FragmentHolder fragment) {
        MenuUtils.invalidateOptionsMenu(this);
    }

    protected boolean canGoBack() {
        return this.supportFragmentManagerWrapper().getBackStackEntryCount() > 0;
    }

    // Tries each main pane item in order until one accepts.
    protected void focusFirstMainItem() {
        if(this.mainPane != null) {
            for(int i = 0; i < this.mainPane.getCount() && !this.mainPane.isItemVisible(i); ++i) {
                ;
            }
        }

    }

    protected boolean isSubPaneFragment(FragmentHolder fragment) {
        FragmentHolder child = this.supportFragmentManagerWrapper().findFragmentById(R.id.subPane);
        // Compares the wrapped fragments by identity, not the holders.
        return child != null && child.getWrapped() == fragment.getWrapped();
    }

    protected FragmentHolder findFragmentByWho(String who) {
        // Returns null when there is no main pane; otherwise the main pane resolves the key.
        return this.mainPane != null?this.mainPane.getFragment(who):null;
    }

    protected void selectMainItem(String who) {
        if(this.mainPane != null) {
            // Calls the main pane's isFragmentVisible with the key and ignores the result; nothing
            // happens when there is no main pane.
            this.mainPane.isFragmentVisible(who);
        }

    }

    protected void resetMainPane() {
        if(this.mainPane != null) {
            // Does nothing when no main pane has been attached.
            this.mainPane.refreshGroup();
        }

    }

    // Shows or hides the main pane, only when its state differs from the requested one.
    protected void setMainPaneVisible(boolean visible) {
        // visible == isHidden() is the mismatch test. Example: asking to show (true) a pane that
        // is hidden (true) commits a show, while asking to show a pane that is already visible
        // commits nothing.
        if(this.mainPane != null && visible == this.mainPane.isHidden()) {
            FragmentTransactionWrapper t = this.supportFragmentManagerWrapper().beginTransaction();
            if(visible) {
                t.show(this.mainPane);
            } else {
                t.hide(this.mainPane);
            }

            // Allows state loss, so the change doesn't throw even if state has already been saved
            // when this runs.
            t.commitAllowingStateLoss();
        }

    }
}
