package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentHolder;

/**
 * Defines an object supports selection mechanism
 * 
 * 
 */
public interface SelectionHost {
    /**
     * Callback interface
     */
    public static interface SelectionListener {
        /**
         * Called with the holder of the item that became selected.
         */
        void onSelected(FragmentHolder fragment);
    }

    void setSelectionListener(SelectionListener listener);

    /**
     * position is an index into the host's items.
     */
    void setSelectedIndex(int position);
}
