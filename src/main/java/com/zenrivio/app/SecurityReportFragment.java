/*
 * Sub pane fragment that loads the security report layout and sends one menu tracking event each
 * time its view is created. It fills in the page title and summary from string resources. When the
 * layout contains a back-to-menu button, that button calls navigateBack.
 */
package com.zenrivio.app;

import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.resources.ResourceIds;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.reporting.ReportManager;

/**
 * Sub pane fragment for the security report menu.
 */
public class SecurityReportFragment extends SubPaneFragment {
    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        // Assigned after the superclass call, so it replaces whatever layout id that call leaves.
        this.layoutResId = R.layout.security_report;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /* Google analytics for easytracker */
        DebugLog.info("SecurityReportFragment", "EasyTracker Added Activity Report------>");
        // Sends the category, action and label strings with a value of zero.
        ReportManager.getInstance().trackEvent(getString(ResourceIds.StringIds.ga_category_menu), getString(ResourceIds.StringIds.ga_action_activity_report), getString(ResourceIds.StringIds.ga_label_activity_report_selected), 0L);
        ((TextView)view.findViewById(R.id.pageTitle)).setText(ResourceIds.StringIds.menu_security_report);
        ((TextView)view.findViewById(R.id.pageSummary)).setText(getString(ResourceIds.StringIds.security_report_summary));
        Button button = (Button)view.findViewById(R.id.btn_to_main_menu);
        // A layout without this button gets no back control, and no exception is thrown.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SecurityReportFragment.this.navigateBack();
                }
            });
        }
    }
}
