/*
 * Summary panel for the empty case. Every constructor inflates report_summary_empty into itself
 * and binds the head text, description text, description container and an icon. setSummaryHead
 * stores and displays the head, while setSummaryDesc only displays its text. hideDescription
 * collapses the description and recentres the icon horizontally.
 */
package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.resources.ui.R;
import com.zenrivio.widget.LinearLayout;

public class EmptySummaryView extends SummaryView {
    private ImageView likeIcon;
    private TextView headView;
    private TextView descView;

    private String summaryHead;
    /**
     * Uses the project's own LinearLayout class, so the view with id ll_empty_decs must be of that
     * type or the cast in bindViews fails.
     */
    private LinearLayout emptyDescLayout;
    private RelativeLayout emptyLayout;
    public EmptySummaryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context, attrs);
    }

    public EmptySummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public EmptySummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }


    private void bindViews(Context context, AttributeSet attrs) {
        headView = (TextView) findViewById(R.id.tv_summary_head);
        descView = (TextView) findViewById(R.id.tv_summary_desc);
        emptyDescLayout = (LinearLayout) findViewById(R.id.ll_empty_decs);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_empty);
        likeIcon = (ImageView) findViewById(R.id.iv_like_icon);

    }

    /**
     * Inflation must happen before bindViews, since findViewById sees only children already
     * attached.
     */
    protected void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.report_summary_empty, this);
        bindViews(context, attrs);
    }

    public EmptySummaryView(Context context) {
        super(context);
        initViews(context,null);
    }



    @Override
    public String getSummaryHead() {
        return summaryHead;
    }

    @Override
    public void setSummaryHead(String head) {
        DebugLog.debug("head_text","setSummaryHead ummaryHead="+head);
        summaryHead = head;
        headView.setText(summaryHead);
    }

    /**
     * The text is not kept in a field, so there is no matching getter.
     */
    public void setSummaryDesc(String desc) {
        descView.setText(desc);
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden views take up no space.
     */
    public void hideDescription() {
        descView.setVisibility(GONE);
        emptyDescLayout.setVisibility(GONE);

        // LayoutParams here resolves to RelativeLayout.LayoutParams, so the icon's parent must be
        // a RelativeLayout. setLayoutParams makes the new centring rule take effect on the next
        // layout pass.
        RelativeLayout.LayoutParams param = (LayoutParams) likeIcon.getLayoutParams();
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        likeIcon.setLayoutParams(param);

    }
}
