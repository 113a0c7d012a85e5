package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;

import java.util.ArrayList;

/**
 * The activity's main pane: a page of items (its child fragments) of which the user opens one.
 * Items are counted and selected in the order they were added; "who" is an item's tag.
 */
public class MainPaneFragment extends PaneFragment {
    private final ArrayList<FragmentHolder> items = new ArrayList<FragmentHolder>();

    @Override
    protected void onFragmentAdded(FragmentHolder child) {
        super.onFragmentAdded(child);
        items.add(child);
    }

    @Override
    protected void onInflateFinished(boolean recovered) {
        super.onInflateFinished(recovered);
        if (!recovered) {
            items.clear();
        }
    }

    public FragmentManagerWrapper getFragmentManagerWrapper() {
        return childFragmentManagerWrapper();
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Selects the item at the position; true when it is shown and took the selection.
     */
    public boolean isItemVisible(int position) {
        return (position >= 0) && (position < items.size()) && select(items.get(position));
    }

    /**
     * The item with the tag, or null.
     */
    public FragmentHolder getFragment(String who) {
        FragmentManagerWrapper manager = childFragmentManagerWrapper();
        return (who != null && manager != null) ? manager.findFragmentByTag(who) : null;
    }

    /**
     * Selects the item with the tag; true when it took the selection.
     */
    public boolean isFragmentVisible(String who) {
        FragmentHolder holder = getFragment(who);
        return (holder != null) && select(holder);
    }

    /**
     * Clears the selection of every item.
     */
    public void refreshGroup() {
        for (FragmentHolder holder : items) {
            if (holder.getWrapped() instanceof Checkable) {
                ((Checkable) holder.getWrapped()).setChecked(false);
            }
        }
    }

    private boolean select(FragmentHolder holder) {
        Object item = holder.getWrapped();
        if (!(item instanceof Selectable) || ((item instanceof FragmentEx) && ((FragmentEx) item).isHidden())) {
            return false;
        }
        if (!((Selectable) item).isSelectable()) {
            return false;
        }
        ((Selectable) item).select();
        return true;
    }
}
