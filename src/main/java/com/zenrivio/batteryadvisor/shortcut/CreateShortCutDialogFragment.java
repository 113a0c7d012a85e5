package com.zenrivio.batteryadvisor.shortcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zenrivio.batteryoptimizer.R;

/**
 * Offered on the report screen after boosts: asks whether to put a Boost shortcut on the home
 * screen. Showing it records the time, so ShortcutHelper offers it again only later; Create sends
 * the launcher request and records the shortcut as created.
 */
public class CreateShortCutDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext().getApplicationContext();
        ShortcutHelper.setLastShownTime(context, System.currentTimeMillis());

        View view = inflater.inflate(R.layout.dialog_create_shortcut, container, false);
        view.findViewById(R.id.shortcut_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent boost = new Intent("com.zenrivio.batteryoptimizer.action.Boost");
                boost.setPackage(context.getPackageName());
                ShortcutHelper.addShortcutInBackground(context.getString(R.string.shortcut_boost_name),
                        R.drawable.ic_shortcut_boost, boost, context);
                ShortcutHelper.setShortcutCreated(context);
                dismiss();
            }
        });
        view.findViewById(R.id.shortcut_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }
}
