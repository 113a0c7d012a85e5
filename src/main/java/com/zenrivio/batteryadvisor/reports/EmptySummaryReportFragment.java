/*
 * Shows the empty-result card of a report. onInitialize selects the report_empty layout, and
 * initViews sets a heading on its EmptySummaryView according to the inherited reportType. Types 1
 * and 19 get both a heading and a description. Every other handled type gets only a heading and
 * has its description hidden, and unhandled types leave the card as inflated.
 */
package com.zenrivio.batteryadvisor.reports;

import android.content.Context;
import android.view.View;

import com.zenrivio.batteryadvisor.reports.cards.EmptySummaryView;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;

public class EmptySummaryReportFragment extends ReportFragment {

	private EmptySummaryView summaryView;
	
	@Override
    protected void onInitialize(Context context) {
    	super.onInitialize(context);
    	// Assigned after super.onInitialize, so this value replaces any layout the base class set
    	// there.
    	layoutResId = R.layout.report_empty;
    }
	
	@Override
	protected void initViews(View v) {
		summaryView = (EmptySummaryView)v.findViewById(R.id.summary_empty);
		if (DebugLog.isLoggable("ReportFragment", 0))
			DebugLog.debug("head_text","report fragment!2");
        // Unlike the common report, this one handles types 1 and 19, which share one not-available
        // message.
        switch (reportType) {
	        case 1:
	        case 19:
	        	summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_boost_not_available));
	        	summaryView.setSummaryDesc(appContext.getResources().getString(R.string.reports_sumary_head_boost_not_available_desc));
	            break;
	        case 2:
	        	if (DebugLog.isLoggable("ReportFragment", 0))
	        		DebugLog.debug("head_text","report fragment!3"+appContext.getResources().getString(R.string.reports_sumary_head_memory));
	        	// Type 2 uses the _empty variant of the memory heading; the non-empty heading only
	        	// appears in the debug log above.
	        	summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_memory_empty));
	        	//删除此处描述
	        	summaryView.hideDescription();
	        	break;
	        case 4:
	        	summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_battery_empty));
	        	//删除此处描述
	        	summaryView.hideDescription();
	        	break;
	        case 3:
                // Storage types 3, 7, 8, 9, 16, 17 and 18 each pair a no-junk or no-more heading
                // with a hidden description, matching the amount-bearing cards that
                // CommonReportFragment shows for the same types.
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_no_junk_storage));
                summaryView.hideDescription();
                break;
	        case 8:
	        	summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_storage_nomore));
	        	summaryView.hideDescription();
	        	break;
            case 9:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_storage_similar_nomore));
                summaryView.hideDescription();
                break;
            case 16:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_storage_blurry_nomore));
                summaryView.hideDescription();
                break;
            case 17:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_storage_recovery_nomore));
                summaryView.hideDescription();
                break;
            case 18:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_social_app_clean_nomore));
                summaryView.hideDescription();
                break;
            case 7:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_summary_great_storage_clean_up_nomore));
                summaryView.hideDescription();
                break;
	        default:
	        	break;
        }
	}

}
