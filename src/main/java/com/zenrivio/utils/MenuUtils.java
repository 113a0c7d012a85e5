package com.zenrivio.utils;

import android.app.Activity;
import android.view.View;

/**
 * Helpers for menus and the backgrounds of menu and list entries.
 */
public final class MenuUtils {
    private MenuUtils() {
    }

    /**
     * Has the activity build its options menu again (the menu bar refills from it).
     */
    public static void invalidateOptionsMenu(Activity activity) {
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Sets the background of the view to the drawable or colour resource and keeps the view's
     * padding, which a nine-patch background would otherwise replace.
     */
    public static void setBackgroundResource(View view, int resId) {
        if (view == null) {
            return;
        }
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }
}
