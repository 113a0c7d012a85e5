/*
 * Extends the status feature fragment with a progress layout: it swaps in its own layout resource
 * and, once the view exists, looks up the progress bar, scan pane, scan text views and cancel
 * button by id.
 */
package com.zenrivio.fragment.toolkit;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;


public class ProgressStatusFeatureFragment extends StatusFeatureFragment {
    private ProgressBar progressBar;
    private TextView scanCountView;
    private TextView scanDescView;

    protected View cancelButton;

    private View scanPane;

    @Override
    protected void initLayout(Context context) {
        super.initLayout(context);
        // Set after super.initLayout so this layout replaces the one the parent chose.
        layoutResId = R.layout.progress_feature_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        scanPane = view.findViewById(R.id.scanPane);
        scanDescView = (TextView) view.findViewById(R.id.scanDesc);
        scanCountView = (TextView) view.findViewById(R.id.scanCount);

        cancelButton = view.findViewById(R.id.cancel_button);
    }
}
