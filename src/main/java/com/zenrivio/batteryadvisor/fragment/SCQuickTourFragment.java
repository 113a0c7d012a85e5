/*
 * A menu item whose selection only shows a short "Quick tour" toast, and which reports the
 * selection as handled.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.widget.Toast;

import com.zenrivio.fragment.toolkit.MenuFragment;

public class SCQuickTourFragment extends MenuFragment {
    @Override
    public boolean onMenuItemSelected() {
        Toast.makeText(getActivity(), "Quick tour", Toast.LENGTH_SHORT).show();
        return true;
    }

}
