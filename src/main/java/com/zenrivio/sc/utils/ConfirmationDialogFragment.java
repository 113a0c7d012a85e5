/*
 * Shows a two-button confirmation dialog whose title, message and button labels travel in the
 * fragment arguments, written by the factory method. onCreateView reads them back, hides the title
 * or message view when its text is null or empty, and wires both buttons to dismiss the dialog and
 * then notify the listener. The listener is held in a plain field rather than in the arguments, so
 * after the framework re-creates the fragment it is null, which both click handlers allow for.
 */
package com.zenrivio.sc.utils;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zenrivio.resources.storageclean.R;

public class ConfirmationDialogFragment extends DialogFragment {
    /**
     * Callback for the two buttons; each method runs after the dialog has been dismissed.
     */
    public interface ConfirmationListener {
        void onConfirm();
        void onCancel();
    }
    /**
     * Package-private and set only by newInstance; may be null, in which case the buttons only
     * dismiss.
     */
    ConfirmationListener listener;

    /**
     * Create instances through this factory so the texts land in the argument bundle under the
     * exact keys onCreateView reads back.
     */
    public static ConfirmationDialogFragment newInstance(CharSequence title,
                                                         CharSequence msg,
                                                         CharSequence cancelText,
                                                         CharSequence confirmText,
                                                         ConfirmationListener listener) {
        ConfirmationDialogFragment frag = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("msg", msg);
        args.putCharSequence("cancel", cancelText);
        args.putCharSequence("confirm", confirmText);
        frag.setArguments(args);
        frag.listener = listener;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final CharSequence title = getArguments().getCharSequence("title");
        final CharSequence msg = getArguments().getCharSequence("msg");
        final CharSequence cancelTxt = getArguments().getCharSequence("cancel");
        final CharSequence confirmTxt = getArguments().getCharSequence("confirm");

        // Drops the window's own title bar before the content is shown, since the layout carries
        // its own title view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.sc_confirmation_dialog_fragment, container);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        // A null or empty title hides the view entirely so the layout collapses instead of leaving
        // blank space; the message below follows the same rule.
        if (title == null || title.equals("")) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }

        TextView msgText = (TextView) view.findViewById(R.id.message);
        if (msg == null || msg.equals("")) {
            msgText.setVisibility(View.GONE);
        } else {
            msgText.setVisibility(View.VISIBLE);
            msgText.setText(msg);
        }

        TextView cancelText = (TextView) view.findViewById(R.id.btn_cancel);
        cancelText.setText(cancelTxt);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then calls back, so the listener runs with the dialog
                // already closing.
                getDialog().dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        TextView confirmText = (TextView) view.findViewById(R.id.btn_confirm);
        confirmText.setText(confirmTxt);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        return view;
    }
}
