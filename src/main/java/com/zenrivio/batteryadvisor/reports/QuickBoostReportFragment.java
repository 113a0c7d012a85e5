/*
 * Shows the quick-boost report from layout report_quick_boost. For types 1 and 19 it fills the
 * storage, battery and memory items and hides each whose value is not above zero. On destroy it
 * records 0 for three free-resource actions through ActionRecorder before the base teardown.
 */
package com.zenrivio.batteryadvisor.reports;

import android.content.Context;
import android.view.View;

import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.reports.cards.QuickBoostSummaryView;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.sc.utils.SizeFormatter;

public class QuickBoostReportFragment extends ReportFragment {
	
	private QuickBoostSummaryView summaryView;
	
	@Override
    protected void onInitialize(Context context) {
    	super.onInitialize(context);
    	// Set after super.onInitialize, so it replaces any layout the base class chose.
    	layoutResId = R.layout.report_quick_boost;
    }

	@Override
	protected void initViews(View v) {
		summaryView = (QuickBoostSummaryView)v.findViewById(R.id.summary_quick_boost);	
		
        // Types 1 and 19 share one path; for other types no item text is set or hidden.
        switch (reportType) {
	        case 1:
	        case 19:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_boost));
                // Zero or negative sizes hide the item instead of showing an empty amount.
                if (totalSize > 0) {
                	summaryView.setStorageUtemText(SizeFormatter.formatSize(appContext,totalSize, 0));
				} else {
					summaryView.setStorageItemVisiable(View.GONE);
				}
                if (batterySave > 0) {
					// Unlike the battery report in CommonReportFragment, batterySave here is passed
					// straight to the duration formatter without a minute conversion.
					summaryView.setBatteryItemText(String.format(appContext.getString(R.string.report_quick_boost_battery_save),
                    		TimeFormatter.formatDuration(appContext, batterySave))); 
				} else {
					summaryView.setBatteryItemVisiable(View.GONE);
				}
                if (memorySave > 0) {
					// memorySave holds the freed memory size in bytes here as well.
					summaryView.setMemoryItemText(SizeFormatter.formatSize(appContext,memorySave, 0));
				} else {
					summaryView.setMemoryItemVisiable(View.GONE);
				}
                break;
	        default:
	        	break;
        }
	}

	@Override
	public void onDestroy() {
		// Each of the three actions gets 0L on every destroy, whatever amounts were shown.
		ActionRecorder.record(appContext, "action_free_storage", 0L);
		ActionRecorder.record(appContext, "action_free_memory", 0L);
		ActionRecorder.record(appContext, "action_free_battery", 0L);
		// Called last so appContext is used before the base class tears down.
		super.onDestroy();
	}
	
	

}
