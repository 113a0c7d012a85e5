/*
 * Builds and shows long, vertically centred toasts from the accessibilitytoast layout, which has a
 * title TextView and a second message view. Both methods take the same steps: inflate the layout
 * with no parent, optionally put the logo left of the title, apply padding, set the title and show
 * a Toast created on the application context. showToast takes a string resource and hides the
 * message view, while showToastWithMessage takes plain strings and fills the message view when the
 * layout has one.
 */
package com.elmetor.battery.accessibilityimpl.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.resources.R;

public class AccessibilityToast {

    /**
     * padding may be null to keep the layout's own padding; compoundDrawablePadding only takes
     * effect when showlogo is true and it is nonzero, so 0 keeps the TextView default.
     */
    public static void showToast(Context context, boolean showlogo, int resid, Rect padding, int compoundDrawablePadding) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.accessibilitytoast,
                null);
        TextView text = (TextView) layout
                .findViewById(R.id.forcestop_accessibility_toast);

        if (showlogo) {
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logo_toast, 0, 0, 0);
            if (compoundDrawablePadding != 0) {
                text.setCompoundDrawablePadding(compoundDrawablePadding);
            }
        }
        View message = layout.findViewById(R.id.forcestop_accessibility_toast_message);
        // GONE drops the message line from layout, so the toast holds the title alone.
        message.setVisibility(View.GONE);
        if (padding != null) {
            text.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
        text.setText(resid);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Here resid is a String holding the title text itself; message goes to the second TextView
     * only when that view is found, and this method never hides it.
     */
    public static void showToastWithMessage(Context context, boolean showlogo, String resid, String message, Rect padding, int compoundDrawablePadding) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.accessibilitytoast,
                null);
        TextView text = (TextView) layout
                .findViewById(R.id.forcestop_accessibility_toast);

        if (showlogo) {
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logo_toast, 0, 0, 0);
            if (compoundDrawablePadding != 0) {
                text.setCompoundDrawablePadding(compoundDrawablePadding);
            }
        }
        TextView messageTv = (TextView) layout.findViewById(R.id.forcestop_accessibility_toast_message);
        if (messageTv != null)
            messageTv.setText(message);

        if (padding != null) {
            text.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }
        text.setText(resid);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
