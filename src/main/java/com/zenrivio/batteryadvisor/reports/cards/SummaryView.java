/*
 * Abstract RelativeLayout base for report summary panels; each subclass inflates its own layout
 * and must provide getSummaryHead and setSummaryHead. The context field is assigned only by the
 * one-argument constructor, after it delegates with null attrs.
 */
package com.zenrivio.batteryadvisor.reports.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class SummaryView extends RelativeLayout{
    protected Context context;
    public SummaryView(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes){
        super(context,attrs,defStyleAttr,defStyleRes);
    }
    public SummaryView(Context context,AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }
    public SummaryView(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    public SummaryView(Context context){
        this(context, null);
        this.context = context;
    }

    public abstract String getSummaryHead();

    public abstract void setSummaryHead(String head);

}
