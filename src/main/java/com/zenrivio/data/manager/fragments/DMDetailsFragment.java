/*
 * Pages through per-app usage details, with one DMDetailFragment per app. onViewCreated reads the
 * period option, the starting position and a byte array of serialized usage records from the
 * arguments, and deserializes it with AppUsageSerializer. The adapter is set only when at least
 * one record exists. getItem builds a DMDetailFragment for each page and hands it the shared
 * period option and the record at that position, under the keys DMDetailFragment reads.
 */
package com.zenrivio.data.manager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.toolkit.InflatableFragment;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.module.res.R;

import java.util.List;

public class DMDetailsFragment extends SubPaneFragment {

    private ViewPager pager;
    private PeriodPagerAdapter pagerAdapter;
    /**
     * Gives every page the same period option; only the usage record differs from page to page.
     */
    private class PeriodPagerAdapter extends FragmentPagerAdapter {

        private List<AppUsageInfo> usages;
        private int periodOption;

        public PeriodPagerAdapter(FragmentManager fm, List<AppUsageInfo> usages, int flag) {
            super(fm);
            this.usages = usages;
            this.periodOption = flag;
        }

        @Override
        public Fragment getItem(int pos) {
            FragmentEx fragmentEx = null;
            if (this.usages != null && this.usages.size() >= pos) {
                fragmentEx = (FragmentEx) FragmentEx.instantiate(DMDetailsFragment.this.getActivity(), DMDetailFragment.class.getCanonicalName());
                // A fragment that is not an InflatableFragment is only logged and still used.
                // Otherwise it gets its inflate call with the host activity and no attributes.
                if (!(fragmentEx instanceof InflatableFragment)) {
                    if (DebugLog.isLoggable("DMDetailsFragment", Log.WARN)) {
                        DebugLog.warn("DMDetailsFragment",
                                "Instantiating an non-CapabilityInflatable fragment - " + DMDetailFragment.class.getCanonicalName());
                    }
                } else {
                    InflatableFragment frg = ((InflatableFragment) fragmentEx);
                    frg.onInflateAttributes(DMDetailsFragment.this.getActivity(), null, null);
                }

                Bundle args = new Bundle();
                AppUsageInfo usage = this.usages.get(pos);
                // These keys must match DMDetailFragment.onCreateView. A null record leaves "app
                // detailed usage" unset in the bundle.
                args.putInt("period option", this.periodOption);
                if (null != usage)
                    args.putSerializable("app detailed usage", usage);

                fragmentEx.setArguments(args);
            }

            return fragmentEx;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return usages != null ? this.usages.size() : 0;
        }
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        this.layoutResId = R.layout.dm_app_details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        return ret;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        pager = (ViewPager) rootView.findViewById(R.id.pager);

        Bundle args = getArguments();
        int periodOption = args.getInt("period option");
        int appPos = args.getInt("app position");

        List<AppUsageInfo> apps = AppUsageSerializer.deserialize(args.getByteArray("apps detailed usage"));
        // With a null or empty list no adapter is set, so the pager stays empty.
        if (null != apps && apps.size() > 0) {
            pagerAdapter = new PeriodPagerAdapter(getChildFragmentManager(), apps, periodOption);
            pager.setAdapter(pagerAdapter);
            // appPos picks the first page shown; Bundle.getInt returns 0 when the key is absent,
            // which opens the first app.
            pager.setCurrentItem(appPos);
        }
    }

}
