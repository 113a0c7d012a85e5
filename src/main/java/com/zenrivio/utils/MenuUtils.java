package com.zenrivio.utils;

import android.app.Activity;
import android.view.View;

/**
 * Menu and background helpers for activities and list rows.
 */
public final class MenuUtils {

    private MenuUtils() {
    }

    /**
     * Has the activity build its options menu again, so menu bars and action bars show the
     * current items.
     */
    public static void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    /**
     * Sets a background resource (drawable or colour) and keeps the padding the view had, which a
     * nine-patch background would otherwise replace.
     */
    public static void setBackgroundResource(View view, int resId) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }
}

