/*
 * A LinearLayoutManager that lays out extra space beyond the visible area, so items there are
 * prepared before they scroll into view.
 */
package com.zenrivio.admediation.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class PreCachingLayoutManager extends LinearLayoutManager {

    private int extraLayoutSpace = -1;
    private Context context;

    public PreCachingLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public void setExtraLayoutSpace(int extraLayoutSpace) {
        this.extraLayoutSpace = extraLayoutSpace;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Only a positive value set through setExtraLayoutSpace is used. The initial -1, or any
        // value of zero or below, falls back to 600 pixels.
        if (extraLayoutSpace > 0) {
            return extraLayoutSpace;
        }
        return 600;

    }
}
