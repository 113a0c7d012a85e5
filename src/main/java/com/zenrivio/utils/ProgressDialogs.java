package com.zenrivio.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.resources.ui.R;

/**
 * Builds progress dialogs from the shared dlg_progress layout.
 */
public class ProgressDialogs {

    /**
     * Creates a progress dialog without a title that can be canceled.
     *
     * @return The newly created dialog instance
     */
    public static Dialog createProgressDialog(Context context, CharSequence message) {
        // No title, message only; cancelable by back key and by touching outside.
        return createProgressDialog(context, null, message, true, true);
    }

    /**
     * Creates a progress dialog; a null title or message hides that text view.
     *
     * @return The newly created dialog instance
     */
    public static Dialog createProgressDialog(Context context, CharSequence title,
                                CharSequence message, boolean cancelable, boolean cancelOnTouchOutside) {
        Dialog dialog = new Dialog(context, R.style.TransparentDialogStyle);
        View v = LayoutInflater.from(context).inflate(R.layout.dlg_progress, null);
        dialog.setContentView(v);

        TextView t = (TextView) v.findViewById(R.id.title_tv);
        TextView m = (TextView) v.findViewById(R.id.msg_tv);

        // A null title hides its view rather than showing empty text; an empty string still shows
        // it.
        if (title == null) {
            t.setVisibility(View.GONE);
        } else {
            t.setVisibility(View.VISIBLE);
            t.setText(title);
        }

        if (message == null) {
            m.setVisibility(View.GONE);
        } else {
            m.setVisibility(View.VISIBLE);
            m.setText(message);
        }

        // Both flags are applied as given; the dialog is returned unshown.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);

        return dialog;
    }
}
