/*
 * Default summary panel: every constructor inflates report_summary into this view, then binds four
 * text views for the saved item, saved value, extra detail and head. Each setter stores its string
 * in a field and writes it to the matching view. Each getter returns the last value set, or null
 * before any call.
 */
package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.ui.R;

public class CommonSummaryView extends SummaryView {

    private TextView saveItemView;
    private TextView saveValueView;
    private TextView saveMoreView;

    private TextView summaryHeadView;

    private String saveItem;
    private String saveValue;
    private String saveMore;

    private String summaryHead;


    public CommonSummaryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    public CommonSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public CommonSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }


    /**
     * Each lookup returns null for an id missing from report_summary, and the matching setter
     * would then fail when it writes to that view.
     */
    private void bindViews(Context context, AttributeSet attrs) {
        saveItemView = (TextView) findViewById(R.id.tv_save_item);

        saveValueView = (TextView) findViewById(R.id.tv_complete_text);

        saveMoreView = (TextView) findViewById(R.id.tv_summary_desc);


        summaryHeadView = (TextView) findViewById(R.id.tv_summary_head);
    }

    protected void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.report_summary, this);
        bindViews(context, attrs);
    }

    /**
     * super(context) reaches RelativeLayout without running this class's other constructors, so
     * initViews runs exactly once here.
     */
    public CommonSummaryView(Context context) {
        super(context);
        initViews(context, null);

    }

    public String getSaveItem() {
        return saveItem;
    }

    public void setSaveItem(String saveItem) {
        this.saveItem = saveItem;
        saveItemView.setText(saveItem);
    }


    public String getSaveValue() {
        return saveValue;
    }


    /**
     * The parameter is stored as saveValue and shown in the tv_complete_text view.
     */
    public void setSaveValue(String saveSummary) {
        this.saveValue = saveSummary;
        saveValueView.setText(saveSummary);
    }

    public String getSaveMore() {
        return saveMore;
    }


    public void setSaveMore(String saveMore) {
        this.saveMore = saveMore;
        saveMoreView.setText(saveMore);
    }

    @Override
    public String getSummaryHead() {
        return summaryHead;
    }

    @Override
    public void setSummaryHead(String head) {
        DebugLog.debug("head_text", "setSummaryHead ummaryHead=" + head);
        summaryHead = head;
        summaryHeadView.setText(summaryHead);
    }


}
