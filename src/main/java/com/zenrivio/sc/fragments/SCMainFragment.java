/*
 * Hosts four storage category pages (junk files, image cleaner, app manager, user data) in a
 * ViewPager with a tab indicator, and passes the sizes that arrive through onProgress on to report
 * listeners. onCreateView builds the adapter, binds the indicator, jumps to the page named by the
 * activity intent's "STORAGE_PAGE" extra, and registers with ScanListenerRegistry; onDestroyView
 * unregisters. onResume applies a "STORAGE_PAGE" request once and then resets the extra to -1 so
 * it is not applied again. The adapter builds each page from its TabInfo categoryId and gives it
 * the name that onProgress matches.
 */
package com.zenrivio.sc.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.batteryadvisor.rank.utils.ActionRecorder;
import com.zenrivio.batteryadvisor.reports.BatteryReportEvent;
import com.zenrivio.batteryadvisor.reports.ReportNotifier;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.storage.R;
import com.zenrivio.sc.widget.ViewPagerBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The Main fragment of storage cleaner which supports categories for storage cleaner.
 * 
 */
public class SCMainFragment extends SubPaneFragment implements ScanListenerRegistry.ScanListener {

    private ViewPager mStoragePager = null;
    private ViewPagerBinder mTabIndicator = null;
    private SCMainPagerAdapter mPagerAdapter = null;

    @Override
    protected void onInitialize(Context ctx) {
        super.onInitialize(ctx);
        // The layout set here must contain storage_view_pager and storage_tab_indicator, because
        // onCreateView looks both up in the root view returned by super.
        title = ctx.getString(R.string.feature_sc);
        layoutResId = R.layout.sc_main;
    }

    @Override
    public void onResume() {

        super.onResume();
        // -1 means no page was requested. The extra is reset only after it has been applied. If
        // the indicator does not exist yet, the request stays in the intent for a later resume.
        // Once it is consumed, resuming with the same intent keeps the user's current page.
        final int pageIndex = getActivity().getIntent().getIntExtra("STORAGE_PAGE", -1);
        if (pageIndex != -1) {
            if (mTabIndicator != null) {
                mTabIndicator.setCurrentItem(pageIndex);
                getActivity().getIntent().putExtra("STORAGE_PAGE", -1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);
        mStoragePager = (ViewPager) root.findViewById(R.id.storage_view_pager);

        // With no extra this defaults to page 0, the first tab built in buildPages.
        final int pageIndex = getActivity().getIntent().getIntExtra("STORAGE_PAGE", 0);
        final int useCachePages = 4;
        // A limit of 4 with only four pages keeps every page alive off-screen, so swiping between
        // tabs does not destroy a page.
        mStoragePager.setOffscreenPageLimit(useCachePages);
        // This must run before setAdapter, because it is what assigns mPagerAdapter.
        buildPages();
        mStoragePager.setAdapter(mPagerAdapter);
        mTabIndicator = (ViewPagerBinder) root.findViewById(R.id.storage_tab_indicator);
        mTabIndicator.setViewPager(mStoragePager);
        mTabIndicator.setCurrentItem(pageIndex);
        // Registration is tied to the view's lifetime. onDestroyView removes it.
        ScanListenerRegistry.getInstance().addListener(this);
        return root;
    }

    private void buildPages() {

        // List order is tab order. categoryId is what getItem uses to choose the page fragment
        // class.
        List<TabInfo> tabs = new ArrayList<TabInfo>();
        tabs.add(new TabInfo(0, R.string.sc_category_title_junk_files));
        tabs.add(new TabInfo(1, R.string.sc_category_title_image_cleaner));
        tabs.add(new TabInfo(2, R.string.sc_category_title_app_manager));
        tabs.add(new TabInfo(3, R.string.sc_category_title_user_data));
        // The child fragment manager nests the pages inside this fragment. The application context
        // is kept only to resolve tab titles.
        mPagerAdapter = new SCMainPagerAdapter(getChildFragmentManager(), getActivity()
                .getApplicationContext(), tabs);
    }

    // Reports the scanned size of a category page to the report listeners.
    @Override
    public void onProgress(final String fragmentName, final long size) {

        // The names matched here are the ones getItem passes to setFragmentName. "image_cleaner"
        // reaches none of the branches, so that page reports nothing. In every branch the boolean
        // argument is true exactly when size <= 0; for example, junk_file with size 0 sends an
        // event with type 3 and true.
        DebugLog.debug("Storage_report", "fragmentName=" + fragmentName + ";size=" + size);
        if (fragmentName.equals("junk_file")) {
            ActionRecorder.recordValue(getActivity().getApplicationContext(), "mJunkSizeFistTime", -1L);
            ReportNotifier.getInstance().notifyListeners(
                    new BatteryReportEvent(3, -1L, size, -1L, size > 0 ? false : true, -1));
        }
        else if (fragmentName.equals("user_data")) {
            ActionRecorder.recordValue(getActivity().getApplicationContext(), "mUsedDataSizeFirstTime", -1L);
            ReportNotifier.getInstance().notifyListeners(
                    new BatteryReportEvent(8, -1L, size, -1L, size > 0 ? false : true,
                            -1));
        }
        else if (fragmentName.equals("uninstall_app")) {
            ReportNotifier.getInstance().notifyListeners(
                    new BatteryReportEvent(7, -1L, size, -1L, size > 0 ? false
                            : true, -1));
        }
    }

    @Override
    public void onDestroyView() {

        // Unregistering before super means no onProgress call arrives after the view is gone.
        ScanListenerRegistry.getInstance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and keep only their saved state. Each
     * getItem call therefore builds a fresh fragment.
     */
    private static class SCMainPagerAdapter extends FragmentStatePagerAdapter {

        private Context context;
        private List<TabInfo> tabs;

        public SCMainPagerAdapter(FragmentManager fm, Context ctx, List<TabInfo> tabs) {

            super(fm);
            context = ctx;
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int i) {

            // Returns null for a null tab or an unknown categoryId; an empty tab list also gives
            // null.
            Fragment fg = null;
            if ((tabs != null) && tabs.size() > 0) {
                TabInfo tab = tabs.get(i);
                if (tab == null) {
                    fg = null;
                }
                else if (tab.categoryId == 0) {
                    fg = new SCJunkFilesFragment();
                    ((SCJunkFilesFragment)fg).setFragmentName("junk_file");
                }
                else if (1 == tab.categoryId) {
                    fg = new SCImageCleanerFragment();
                    ((SCImageCleanerFragment)fg).setFragmentName("image_cleaner");
                }
                else if (2 == tab.categoryId) {
                    fg = new SCUninstallAppFragment();
                    ((SCUninstallAppFragment)fg).setFragmentName("uninstall_app");
                }
                else if (3 == tab.categoryId) {
                    fg = new SCUserDataFragment();
                    ((SCUserDataFragment)fg).setFragmentName("user_data");
                }
            }
            return fg;
        }

        @Override
        public int getCount() {
            return (tabs == null) ? 0 : tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {

            if (tabs == null) {
                return "";
            }
            // A null tab gets an empty title instead of a resource lookup.
            final TabInfo tab = tabs.get(i);
            return (tab != null) ? context.getString(tab.titleRes) : "";
        }
    }

    /**
     * Pairs a page's category id (used by getItem) with its title string resource (used by
     * getPageTitle).
     */
    private static class TabInfo {

        public int categoryId;
        public int titleRes;

        public TabInfo(int categoryId, int titleRes) {

            this.categoryId = categoryId;
            this.titleRes = titleRes;
        }
    }
}
