package com.zenrivio.fragment.toolkit;

import android.support.v4.app.FragmentManager;

/**
 * A page of the activity (main or sub pane). It hears when the activity's sub pane changes:
 * onSubPaneChanged gets the number of sub panes left on the back stack, 0 when the user is back
 * on the first page.
 */
public class PaneFragment extends NestedFragment {
    /** The page's title. */
    protected CharSequence title;

    private final FragmentManager.OnBackStackChangedListener backStackListener =
        new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getFragmentManager();
                if ((manager != null) && isAdded()) {
                    onSubPaneChanged(manager.getBackStackEntryCount());
                }
            }
        };

    @Override
    public void onStart() {
        super.onStart();
        if (getFragmentManager() != null) {
            getFragmentManager().addOnBackStackChangedListener(backStackListener);
        }
    }

    @Override
    public void onStop() {
        if (getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        }
        super.onStop();
    }

    /**
     * The pane that hosts this one: its nearest pane parent, or itself at the top.
     */
    public PaneFragment getPaneHost() {
        return (getParentFragment() instanceof PaneFragment) ? ((PaneFragment) getParentFragment()).getPaneHost() : this;
    }

    /**
     * Closes the pane as the back key does: the previous pane shows again, or the activity ends.
     */
    public void finishPane() {
        if (isAdded() && (getActivity() != null)) {
            getActivity().onBackPressed();
        }
    }

    /**
     * The activity's sub pane changed; sourceId is the back stack depth after the change.
     */
    protected void onSubPaneChanged(int sourceId) {
    }
}
