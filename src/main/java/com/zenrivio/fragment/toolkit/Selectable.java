package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentHolder;

/**
 * Specifies an object can be selectable
 */
public interface Selectable {
    /**
     * Selection callback
     */
    public static interface OnSelectListener {
        /**
         * Callback invoked when a new state has been selected
         * 
         * @param fragment
         *            The object selected
         * @return true if consumed this event
         */
        boolean onClick(FragmentHolder fragment);
    }

    /**
     * Selects the object
     */
    void select();

    /**
     * @return true if a state is selectable
     */
    boolean isSelectable();

    /**
     * Sets an OnSelectListener to handle selection event
     * @param listener
     */
    void setOnSelectListener(OnSelectListener listener);
}
