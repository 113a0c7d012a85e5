package com.zenrivio.content;

import android.view.View;

/**
 * An activity whose content is laid out in numbered slots of its decor: slot 0 is the body, 1 the
 * top bar, 2 the bottom bar and 6 an overlay above the rest.
 */
public interface ViewFinder {

    /**
     * Returns the view in the slot, inflating the layout into the slot first when it is empty.
     */
    View findView(int slot, int layoutResId);

    /**
     * Puts the menu bar layout into the slot that the menu bar configuration names.
     */
    void inflateMenuBar(int slot, int layoutResId);
}
