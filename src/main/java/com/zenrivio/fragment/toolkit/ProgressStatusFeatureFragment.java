package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.res.ui.ids.LayoutIds;
import com.zenrivio.res.ui.ids.ViewIds;

public class ProgressStatusFeatureFragment extends StatusFeatureFragment {
    private ProgressBar progressBar;
    private TextView scanCountView;
    private TextView scanDescView;

    protected View cancelButton;

    private View scanPane;

    @Override
    protected void applyLayout(Context context) {
        super.applyLayout(context);
        layoutResId = LayoutIds.progress_feature_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any of these lookups returns null when the progress layout lacks that view id.
        progressBar = (ProgressBar) view.findViewById(ViewIds.progress_bar);

        scanPane = view.findViewById(ViewIds.scanPane);
        scanDescView = (TextView) view.findViewById(ViewIds.scanDesc);
        scanCountView = (TextView) view.findViewById(ViewIds.scanCount);

        // Protected so subclasses can attach their own cancel handling after this method has run.
        cancelButton = view.findViewById(ViewIds.cancel_button);
    }
}
