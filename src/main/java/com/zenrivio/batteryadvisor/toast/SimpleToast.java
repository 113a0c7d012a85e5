/*
 * Creates custom-layout toasts with the given text and duration but does not show them; callers
 * must call show().
 */
package com.zenrivio.batteryadvisor.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.resources.shared.R;

public class SimpleToast {

    public static Toast makeToast(Context context, CharSequence text, int duration) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent because the toast takes the view as its own.
        View view = inflater.inflate(R.layout.layout_toast, null);

        TextView toastText = (TextView) view.findViewById(R.id.tv_toast_test);
        toastText.setText(text);

        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);

        return toast;
    }

    public static Toast makeToastFromRes(Context context, int resid, int duration) {
        // getText keeps any styling in the string resource, unlike getString.
        return makeToast(context, context.getResources().getText(resid), duration);
    }
}
