/*
 * Asks the user to confirm force-stopping a whitelisted app, showing the app's name and icon. The
 * caller passes the row position, an anchor view and a ResultCallback; OK reports true and Cancel
 * reports false, each with that position and view, and the dialog then dismisses itself. Back and
 * touches outside the dialog are disabled, so the two buttons are the only way to answer. Button
 * listeners are cleared in onDestroy.
 */
package com.zenrivio.batteryadvisor.mc;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.fragment.DialogFragmentEx;

public class WhiteListForceStopConfirmationDlg extends DialogFragmentEx {

    /**
     * These fields are package-private and are set only through the constructor with arguments.
     */
    String appName;
    Drawable icon;

    private TextView cancelButton;
    private TextView okButton;

    // callback
    ResultCallback callback;
    View anchorView;
    int position;


    // The framework recreates the dialog through this constructor after a rotation or a restored
    // process. It then has no app, row or callback to answer, so it closes (onCreate).
    public WhiteListForceStopConfirmationDlg() {
    }

    public WhiteListForceStopConfirmationDlg(String appName, Drawable icon, View view, int position, ResultCallback callback) {
        // appName is still unset here, so this only checks callback; with a null callback nothing
        // is stored and the dialog closes (onCreate).
        if(TextUtils.isEmpty(this.appName) && callback != null) {
            this.icon = icon;
            this.appName = appName;
            this.anchorView = view;
            this.position= position;
            this.callback = callback;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (callback == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_forcestop_whitelisted, container);

        TextView tv = (TextView) view.findViewById(R.id.forcestop_message);
        // appName fills the placeholders of the message format string.
        tv.setText(String.format(getString(R.string.stop_app_dlg_msg), appName));

        TextView tvapp = (TextView) view.findViewById(R.id.forcestop_appinfo);
        tvapp.setText(appName);
        // The icon is drawn to the left of the name; a null icon leaves no drawable.
        tvapp.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        cancelButton = (TextView) view.findViewById(R.id.forcestop_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same position and anchor view go back with either answer, so the caller can
                // tell which row the answer is for.
                callback.onConfirm(false, position, anchorView);
                dismiss();
            }
        });

        okButton = (TextView) view.findViewById(R.id.forcestop_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onConfirm(true, position, anchorView);
                dismiss();
            }
        });

        // requestFeature must run before the dialog window gets its content, which is why it is
        // called here while the view is being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // setCancelable(false) also blocks the Back key, which setCanceledOnTouchOutside alone
        // would not.
        setCancelable(false);

        return view;
    }

    @Override
    public void onDestroy() {
        // The anonymous listeners hold the callback and the anchor view; clearing them means the
        // button views no longer reference either.
        if(cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }

        if(okButton != null) {
            okButton.setOnClickListener(null);
        }

        super.onDestroy();
    }

    public interface ResultCallback {
        /**
         * result is true for OK and false for Cancel.
         */
        void onConfirm(Boolean result, int position, View view);
    }
}
