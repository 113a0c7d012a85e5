/*
 * Summary panel with three result rows for memory, battery and storage. Each constructor inflates
 * report_summary_boost, then binds the head text plus a text view and a row container for each
 * item. Text setters store the string and show it in the matching view, and the getters return the
 * stored string. The visibility setters show or hide a whole row container.
 */
package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.resources.ui.R;

public class QuickBoostSummaryView extends SummaryView {
    private TextView memoryView;
    private TextView batteryView;
    private TextView storageView;

    private TextView summaryHeadView;
    private RelativeLayout memoryRow;
    private RelativeLayout batteryRow;
    private RelativeLayout storageRow;

    private String memoryItemText;
    private String batteryItemText;
    private String storageItemText;

    private String summaryHead;

    /**
     * Delegates to the two-argument constructor with null attrs, so initViews runs once.
     */
    public QuickBoostSummaryView(Context context) {
        this(context, null);
    }


    public QuickBoostSummaryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    public QuickBoostSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public QuickBoostSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    /**
     * Each item has two views: the text view that the setters write to, and the RelativeLayout row
     * that the visibility setters toggle. The casts require the layout to use those view types.
     */
    private void bindViews(Context context, AttributeSet attrs) {
        memoryView = (TextView) findViewById(R.id.tv_complete_text_memory);
        batteryView = (TextView) findViewById(R.id.tv_complete_text_battery);
        storageView = (TextView) findViewById(R.id.tv_complete_text_storage);
        summaryHeadView = (TextView) findViewById(R.id.tv_summary_head);
        memoryRow = (RelativeLayout) findViewById(R.id.tr_memory);
        batteryRow = (RelativeLayout) findViewById(R.id.tr_battery);
        storageRow = (RelativeLayout) findViewById(R.id.tr_storage);
    }

    protected void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.report_summary_boost, this);
        bindViews(context, attrs);
    }

    public String getMemoryItemText() {
        return this.memoryItemText;
    }

    public void setMemoryItemText(String memoryText) {
        memoryItemText = memoryText;
        this.memoryView.setText(this.memoryItemText);
    }

    public String getBatteryItemText() {
        return this.batteryItemText;
    }

    public void setBatteryItemText(String batteryText) {
        this.batteryItemText = batteryText;
        this.batteryView.setText(this.batteryItemText);
    }

    public String getStorageUtemText() {
        return this.storageItemText;
    }

    public void setStorageUtemText(String storageText) {
        this.storageItemText = storageText;
        this.storageView.setText(this.storageItemText);
    }


    @Override
    public String getSummaryHead() {
        return summaryHead;
    }

    @Override
    public void setSummaryHead(String head) {
        // The head is stored before it is displayed, so getSummaryHead returns what the view
        // shows.
        summaryHead = head;
        summaryHeadView.setText(summaryHead);
    }

    public void setMemoryItemVisiable(int visiable) {
        if (visiable != View.GONE || visiable != View.VISIBLE) {
            new Throwable("input peramenter must be View.GONE and View.VISIBLE");
        }

        // Acts on the whole memory row container rather than on memoryView. Text already set stays
        // in place while the row is hidden and reappears when it is shown again.
        this.memoryRow.setVisibility(visiable);
    }


    public void setBatteryItemVisiable(int visiable) {
        if (visiable != View.GONE || visiable != View.VISIBLE) {
            new Throwable("input peramenter must be View.GONE and View.VISIBLE");
        }
        // Same as the memory row, applied to the battery row container.
        this.batteryRow.setVisibility(visiable);
    }

    public void setStorageItemVisiable(int visiable) {
        if (visiable != View.GONE || visiable != View.VISIBLE) {
            new Throwable("input peramenter must be View.GONE and View.VISIBLE");
        }
        this.storageRow.setVisibility(visiable);
    }


}
