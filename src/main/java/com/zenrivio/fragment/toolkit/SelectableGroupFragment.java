/*
 * Keeps one selected child in a list of wrapped fragments and mirrors that choice into the
 * children's checked and enabled states. onInflateFinished makes the group the select listener of
 * each Selectable child and sets every child's checked and enabled state from selectedPosition.
 * onClick then moves the check mark to the clicked child and records its index. selectedPosition
 * is written in onSaveInstanceState and read back in onActivityCreated before the superclass call
 * runs. updateItemBackgrounds clears the selection and disables the children again.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentHolder;

public class SelectableGroupFragment extends ListGroupFragment implements Selectable.OnSelectListener {

    /**
     * -1 means nothing is selected; any other value is an index returned by indexOfFragment.
     */
    private int selectedPosition = -1;

    /**
     * Changes the state of an item
     * @param index The position of the item
     * @return true if succeeded, or false otherwise
     */
    public boolean selectItem(int index) {
        FragmentHolder holder = getFragment(index);

        // A missing holder or a wrapped object that is not Selectable falls through to the failure
        // path.
        if (holder != null && holder.getWrapped() instanceof Selectable) {
            Object obj = holder.getWrapped();

            // A hidden fragment is refused even when it reports itself selectable.
            if ((obj instanceof FragmentEx) && ((FragmentEx) obj).isHidden()) {
                return false;
            }

            // Success needs only isSelectable() to be true and select() to be called;
            // selectedPosition is not changed here.
            if (((Selectable) obj).isSelectable()) {
                ((Selectable) obj).select();

                if (DebugLog.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
                    DebugLog.debug("SelectableGroupFragment", "setSelected(" + Integer.toString(index) + ") succeeded");
                }

                return true;
            }
        }

        if (DebugLog.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
            DebugLog.debug("SelectableGroupFragment", "setSelected(" + Integer.toString(index) + ") failed");
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mfe:selectable:savedSelected", selectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {

        if (savedState != null) {
            // The current value is the default, so a bundle without the key leaves the selection
            // unchanged.
            selectedPosition = savedState.getInt("mfe:selectable:savedSelected", selectedPosition);

            if (DebugLog.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
                DebugLog.debug("SelectableGroupFragment", "Restored: selected = " + Integer.toString(selectedPosition));
            }
        }
        // The restore happens before the superclass call so that work done inside it sees the
        // restored index.
        super.onActivityCreated(savedState);
    }

    public void updateItemBackgrounds() {
        // Does nothing when nothing is selected; otherwise it unchecks the old child, resets the
        // index and disables all Enablable children.
        if (-1 != selectedPosition) {
            FragmentHolder holder = getFragment(selectedPosition);

            if (holder != null && holder.getWrapped() instanceof Checkable) {
                ((Checkable) holder.getWrapped()).setChecked(false);
            }

            selectedPosition = -1;

            setChildrenEnabled(false);
        }
    }

    @Override
    protected void onInflateFinished(boolean hasSaveState) {
        super.onInflateFinished(hasSaveState);

        int count = getFragmentCount();

        // getFragment(i) is dereferenced directly here, so every index below getFragmentCount()
        // must yield a holder.
        for (int i = 0; i < count; i++) {
            Object child = getFragment(i).getWrapped();

            if (child instanceof Selectable) {
                ((Selectable) child).setOnSelectListener(this);
            }

            // Only the child at selectedPosition ends up checked; with selectedPosition 2, child 2
            // is checked and every other child is unchecked.
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(i == selectedPosition);
            }

            // Children stay disabled until some child has been selected.
            if (child instanceof Enablable) {
                ((Enablable) child).setEnabled(-1 != selectedPosition);
            }
        }
    }

    @Override
    public boolean onClick(FragmentHolder fragment) {
        // On the first click it enables all children; on later clicks it only unchecks the
        // previously selected child.
        if (-1 == selectedPosition) {
            setChildrenEnabled(true);
        } else {
            FragmentHolder holder = getFragment(selectedPosition);

            if (holder != null && holder.getWrapped() instanceof Checkable) {
                ((Checkable) holder.getWrapped()).setChecked(false);
            }
        }

        Object child = fragment.getWrapped();

        if (DebugLog.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
            DebugLog.debug("SelectableGroupFragment", "onClick(" + child.toString() + "), (pre) selected = " + Integer.toString(selectedPosition));
        }

        selectedPosition = indexOfFragment(fragment);

        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(true);
        }

        if (DebugLog.isLoggable("SelectableGroupFragment", Log.DEBUG)) {
            DebugLog.debug("SelectableGroupFragment", "onClick(), (post) selected = " + Integer.toString(selectedPosition));
        }

        // Always returns false, whatever was clicked.
        return false;
    }

    private void setChildrenEnabled(boolean enabled) {
        int count = getFragmentCount();

        for (int i = 0; i < count; i++) {
            FragmentHolder holder = getFragment(i);

            Object child = holder.getWrapped();

            if (child instanceof Enablable) {
                ((Enablable) child).setEnabled(enabled);
            }
        }
    }
}
