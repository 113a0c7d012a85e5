/*
 * Places views into the seven numbered slot containers of the activity's layout. It looks each
 * container up by id on every call rather than keeping it. The slot number indexes SLOT_IDS, so
 * only 0 to 6 are valid and any other throws. Filling a slot makes it visible, and removeSlot
 * empties and hides it.
 */
package com.zenrivio.content;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.batteryoptimizer.R;

/**
 * Binds to the slot containers of the decor layout (activity_decor or activity_decor_floating)
 * that BaseActivity installs, and places views into them.
 */
public class ContentManager {
    private static final int[] SLOT_IDS = {
            R.id.content_slot_0, R.id.content_slot_1, R.id.content_slot_2, R.id.content_slot_3,
            R.id.content_slot_4, R.id.content_slot_5, R.id.content_slot_6 };

    private final Activity activity;

    public ContentManager(Activity activity) {
        this.activity = activity;
    }

    private ViewGroup getSlot(int slot) {
        // The activity's current layout must hold these ids, since findViewById returns null when
        // it does not.
        return (ViewGroup) activity.findViewById(SLOT_IDS[slot]);
    }

    /**
     * An empty slot gets the layout inflated into it; a filled one keeps what it holds.
     */
    public View findView(int slot, int layoutResId) {
        ViewGroup container = getSlot(slot);
        if (container.getChildCount() == 0) {
            activity.getLayoutInflater().inflate(layoutResId, container, true);
        }
        container.setVisibility(View.VISIBLE);
        // This returns the first child whatever filled the slot, so a slot already filled by
        // setSlot or appendSlot gives back that view, not the layout asked for.
        return container.getChildAt(0);
    }

    public void setSlot(int slot, View view) {
        setSlot(slot, view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSlot(int slot, View view, ViewGroup.LayoutParams params) {
        ViewGroup container = getSlot(slot);
        // Clearing first leaves the new view as the slot's only child, unlike appendSlot, which
        // adds it after the others.
        container.removeAllViews();
        appendSlot(slot, view, params);
    }

    public void appendSlot(int slot, View view, ViewGroup.LayoutParams params) {
        ViewGroup container = getSlot(slot);
        container.addView(view, params);
        container.setVisibility(View.VISIBLE);
    }

    public void removeSlot(int slot) {
        ViewGroup container = getSlot(slot);
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }
}
