/*
 * Creates Toasts that show the given text in the app's own toast_layout view, using the caller's
 * duration. The resource overload resolves the string and delegates to the text version. The Toast
 * is returned without being shown, so callers must call show().
 */
package com.zenrivio.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.ui.resources.R;

public class ToastUtils {
    
    public static Toast makeToast(Context context, CharSequence text, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.toast_text);
        textView.setText(text);
       
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
    
    public static Toast makeToast(Context context, int resId, int duration) {
        return makeToast(context, context.getResources().getText(resId), duration);
    }
}
