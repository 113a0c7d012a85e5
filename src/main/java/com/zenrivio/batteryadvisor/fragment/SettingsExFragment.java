/*
 * Base preference fragment that removes list dividers and can stretch its list to the full height
 * of its rows. onCreateView records the list and the screen width. bindPreferenceScreen, called
 * once the activity is created and by subclasses after a change, runs fitListHeight only when the
 * host is a BASettingsActivity whose settings are not locked.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenrivio.batteryadvisor.activity.BASettingsActivity;
import com.zenrivio.fragment.toolkit.PreferenceFragment;

public class SettingsExFragment extends PreferenceFragment {
    /**
     * Set in onCreateView and null before it, which fitListHeight tolerates.
     */
    private ListView listView;
    private int screenWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(null);
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Full display width in pixels, used as the row width because rows are measured before
        // layout.
        screenWidth=outMetrics.widthPixels;
        return view;
    }

    public void fitListHeight(ListView listView) {
        if (listView == null)
            return;
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // Rows are measured at exactly the screen width minus the list's side padding, with a
        // height spec of 0, which is the unspecified mode.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth- getListView().getPaddingLeft() -
                        getListView().getPaddingRight(),
                View.MeasureSpec.EXACTLY);
        // Footer rows are left out of the measuring loop.
        for (int i = 0; i < listAdapter.getCount()-listView.getFooterViewsCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(widthSpec, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With dividers removed in onCreateView the divider term is 0, so rows of 48, 48 and 64 px
        // with no footer give a height of 160; each footer adds 1 px.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1))
                + (listView.getFooterViewsCount()*1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferenceScreen();
    }

    protected void bindPreferenceScreen() {
        FragmentActivity activity = getActivity();

        // Fitting happens only inside BASettingsActivity and only while its settings are not
        // locked; in any other case the list keeps its current height.
        if (activity != null && activity instanceof BASettingsActivity) {
            BASettingsActivity baSettingsActivity = (BASettingsActivity) activity;
            if (!baSettingsActivity.isSettingsLocked()) {
                fitListHeight(listView);
            }
        }
    }

}
