/*
 * A menu item whose selection only shows a short "Help" toast, and which reports the selection as
 * handled.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.widget.Toast;

import com.zenrivio.fragment.toolkit.MenuFragment;

public class SCHelpFragment extends MenuFragment {
    @Override
    public boolean onMenuItemSelected() {
        Toast.makeText(getActivity(), "Help", Toast.LENGTH_SHORT).show();
        return true;
    }

}
