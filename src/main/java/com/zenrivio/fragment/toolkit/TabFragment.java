/*
 * Builds tabs in a TabHost from a TabInfo array that a subclass provides, and keeps the current
 * tab tag across saved state. onCreateView finds and sets up the TabHost. onActivityCreated
 * restores the saved tag and then calls setupTabs, which runs beforeTabSetup, inflates missing
 * indicators, adds each tab, listens for tab changes and selects the current tab. onTabChanged
 * keeps currentTabTag up to date so that onSaveInstanceState can store it.
 */
package com.zenrivio.fragment.toolkit;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;


/**
 * A Fragment that shows its content in tabs.
 */
public class TabFragment extends NestedFragment implements TabHost.OnTabChangeListener {

    /**
     * Descriptor for a tab. Specifies the tab's label and content.
     */
    public static class TabInfo {
        /**
         * The tag names the tab to TabHost and is the value kept in currentTabTag.
         */
        public String tag;

        /**
         * If set before setupTabs it is used unchanged; otherwise inflateIndicators creates it.
         */
        public View indicatorView;

        public TextView titleView;

        /**
         * String resource shown in the title of an inflated indicator.
         */
        public int titleResId;

        /**
         * Id of a view inside the TabHost that serves as the tab's content.
         */
        public int contentViewId;
    }

    protected String currentTabTag;

    protected int tabIndicatorLayout = R.layout.tab_indicator;
    protected TabHost tabHost;
    protected TabInfo[] tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View top = super.onCreateView(inflater, container, savedState);

        tabHost = (TabHost) top.findViewById(android.R.id.tabhost);

        if (tabHost != null) {
            tabHost.setup();
        }

        // tabHost is dereferenced here without the null check used above, so the layout must
        // contain android.R.id.tabhost.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TabWidget tabWidget = tabHost.getTabWidget();
            if (tabWidget != null) {
                tabWidget.setDividerDrawable(R.drawable.tab_empty_divider);
            }
        }

        return top;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        if (savedState != null) {
            currentTabTag = savedState.getString("mfe:TabFragment:currentTab");
        }

        setupTabs();
    }

    protected void setupTabs() {
        FragmentActivity activity = getActivity();

        // beforeTabSetup runs first so a subclass can fill tabs; a tabs array that is still null
        // or empty then throws.
        beforeTabSetup();

        if (tabs == null || tabs.length == 0) {
            throw new IllegalStateException("The attributes of tabs aren't initialized. mTabs = " + tabs);
        }

        inflateIndicators(activity);

        tabHost.setup();


        for (TabInfo tab : tabs) {
            addTab(tab);
        }

        // The listener is registered only after every tab is added, so adding tabs cannot
        // overwrite a restored currentTabTag through onTabChanged.
        tabHost.setOnTabChangedListener(this);

        // Lets subclasses choose the initial tab when none was restored
        if (currentTabTag == null) {
            afterTabSetup(activity);
        }

        // afterTabSetup may have set the tag; if it is still null, TabHost keeps its own default
        // tab.
        if (currentTabTag != null) {
            tabHost.setCurrentTabByTag(currentTabTag);
        }
    }

    protected void beforeTabSetup() {

    }

    protected void inflateIndicators(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (TabInfo tab : tabs) {
            if(tab.indicatorView == null) {
                // Every indicator uses the tabIndicatorLayout field;
                // indicators already set are kept.
                tab.indicatorView = inflater.inflate(tabIndicatorLayout, (ViewGroup) getView().findViewById(android.R.id.tabs), false);

                // The indicator layout must contain a TextView with id R.id.title, which receives
                // titleResId.
                tab.titleView = (TextView) tab.indicatorView.findViewById(R.id.title);
                tab.titleView.setText(tab.titleResId);
            }
        }
    }

    protected void afterTabSetup(Context context) {

    }

    private void addTab(TabInfo tabinfo) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabinfo.tag)
                .setIndicator(tabinfo.indicatorView)
                .setContent(tabinfo.contentViewId);

        tabHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tag) {
        currentTabTag = tag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores null when no tab change has been recorded and no tag was restored.
        if (outState != null) {
            outState.putString("mfe:TabFragment:currentTab", currentTabTag);
        }
    }
}
