/*
 * Fills the CommonSummaryView with a heading, an item label and a formatted saved amount, chosen
 * by reportType. The values come from fields of ReportFragment: appContext, memorySave,
 * batterySave and totalSize. Type 2 shows memory through MemorySizeFormatter, and type 4 shows
 * battery time as a duration. Types 3, 7, 8, 9, 16, 17 and 18 show totalSize through SizeFormatter
 * under different headings. Any other type leaves the view as the layout defines it. initViews
 * needs reportType and appContext set before it runs.
 */
package com.zenrivio.batteryadvisor.reports;

import android.os.Bundle;
import android.view.View;

import com.zenrivio.batteryadvisor.mc.MemorySizeFormatter;
import com.zenrivio.batteryadvisor.reports.cards.CommonSummaryView;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.sc.utils.SizeFormatter;

public class CommonReportFragment extends ReportFragment {
	
	/**
	 * Looked up again on every initViews call, so the field always refers to the latest view.
	 */
	private CommonSummaryView summaryView;
	
	/**
	 * initViews is called again here once the view exists; the base class may also call it.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	@Override
	protected void initViews(View v) {
		// findViewById returns null when v lacks R.id.summary_common; every non-default case below
		// then dereferences it.
		summaryView = (CommonSummaryView)v.findViewById(R.id.summary_common);	
		// The first log is guarded by isLoggable, but the storage logs below are written
		// unconditionally.
		if (DebugLog.isLoggable("ReportFragment", 0))
			DebugLog.debug("head_text","report fragment!2");
        switch (reportType) {
	        case 2:
	        	if (DebugLog.isLoggable("ReportFragment", 0))
	        		DebugLog.debug("head_text","report fragment!3"+appContext.getResources().getString(R.string.reports_sumary_head_memory));
	        	summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_memory));
	        	summaryView.setSaveItem(appContext.getResources().getString(R.string.reports_sumary_head_sub_memory));
	        	// For the memory report memorySave holds the freed amount.
	        	summaryView.setSaveValue(MemorySizeFormatter.formatSize(appContext,memorySave));
	        	break;
	        case 4:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_battery));
                summaryView.setSaveItem(appContext.getResources().getString(R.string.reports_sumary_head_sub_battery));
                // For battery, batterySave holds minutes and is converted to milliseconds for
                // formatting, e.g. 5 gives 300000 ms.
                summaryView.setSaveValue(String.format(appContext.getString(R.string.report_quick_boost_battery_save), TimeFormatter.formatDuration(appContext, batterySave * 60L * 1000L)));
                break;
            case 3:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_storage_junk));
                summaryView.setSaveItem(appContext.getResources().getString(R.string.reports_sumary_head_sub_storage_junk));
                // Cases 3, 7 and 8 log totalSize before showing it; cases 9, 16, 17 and 18 do not.
                DebugLog.debug("Storage_report", "common mStorageSave=" + totalSize);
                summaryView.setSaveValue(SizeFormatter.formatSize(appContext, totalSize, 0));
                break;
	        case 8:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_storage));
                summaryView.setSaveItem(appContext.getResources().getString(R.string.reports_sumary_head_sub_storage));
                DebugLog.debug("Storage_report", "common mStorageSave=" + totalSize);
                summaryView.setSaveValue(SizeFormatter.formatSize(appContext, totalSize, 0));
	        	break;
            case 9:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_storage_similar));
                summaryView.setSaveItem(appContext.getResources().getString(R.string.reports_sumary_head_sub_storage_similar));
                summaryView.setSaveValue(SizeFormatter.formatSize(appContext, totalSize, 0));
                break;
            case 16:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_storage_blurry));
                summaryView.setSaveItem(appContext.getResources().getString(R.string.reports_sumary_head_sub_storage_blurry));
                summaryView.setSaveValue(SizeFormatter.formatSize(appContext, totalSize, 0));
                break;
            case 17:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_storage_recovery));
                summaryView.setSaveItem(appContext.getResources().getString(R.string.reports_sumary_head_sub_storage_recovery));
                summaryView.setSaveValue(SizeFormatter.formatSize(appContext, totalSize, 0));
                break;
            case 18:
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_sumary_head_social_app_clean));
                summaryView.setSaveItem(appContext.getResources().getString(R.string.reports_sumary_head_sub_social_app_clean));
                summaryView.setSaveValue(SizeFormatter.formatSize(appContext, totalSize, 0));
                break;
            case 7:
                // Case 7 has its own heading but shares its item label with case 8.
                summaryView.setSummaryHead(appContext.getResources().getString(R.string.reports_summary_great_storage_clean_up));
                summaryView.setSaveItem(appContext.getResources().getString(R.string.reports_sumary_head_sub_storage));
                DebugLog.debug("Storage_report", "common mStorageSave=" + totalSize);
                summaryView.setSaveValue(SizeFormatter.formatSize(appContext, totalSize, 0));
                break;
	        // No setter is called, so the summary keeps the texts from its layout.
	        default:
	        	break;
        }
	}

}
