package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenrivio.fragment.FragmentHolder;

/**
 * A fragment whose layout holds child fragments; each child is handed to onFragmentAdded as it is
 * attached.
 */
public class NestedFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children restored with the state were attached in super.onCreate.
        onInflateFinished(savedInstanceState != null);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        onFragmentAdded(new FragmentHolder(childFragment));
    }

    /**
     * Called for each child fragment attached to this fragment.
     */
    protected void onFragmentAdded(FragmentHolder child) {
    }

    /**
     * Called once the fragment is created, before its layout inflates the children; recovered is
     * true when it was restored from a saved state.
     */
    protected void onInflateFinished(boolean recovered) {
    }
}
