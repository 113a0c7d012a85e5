/*
 * Shows a foldable panel about battery-draining apps and how much time closing them could add. The
 * fragment registers with the HogAppDataManager singleton in onCreate and unregisters in
 * onDestroy. Each onHogUpdate is posted to the UI thread, which stores the app count and minutes.
 * It then opens or closes the panel, fills its texts and tells the listener whether any such apps
 * exist. The host activity, or an object given to setListener, also hears each expand or collapse.
 * The title row toggles the content, and the view-all button pushes a sub page into the subPane
 * container with a back-stack entry.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryoptimizer.event.HogAppDataManager;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.FragmentTransactionWrapper;
import com.zenrivio.fragment.toolkit.InflatableFragment;
import com.zenrivio.fragment.toolkit.NestedFragment;
import com.zenrivio.resources.common.R;

public class BatteryHogAppsFragment extends NestedFragment
        implements
            View.OnClickListener, HogAppDataManager.HogAppListener
{
    /**
     * Callbacks to the host: presence is reported on every hog update, and expand state whenever
     * expand or collapse gets past its guard.
     */
    public static interface HogAppsListener {
        public void onHogAppsPresence(boolean hasHogApps);
        public void onExpandChanged(boolean isExpanded);
    }

    private Button viewAllButton;
    /**
     * Captured from the layout before any restyling, so updateViewAllButton can restore the
     * original colors when it leaves the primary style.
     */
    private ColorStateList viewAllDefaultTextColors;
    private ImageButton unfoldButton;
    private TextView extendTimeText;
    private TextView extendTimeDescText;
    private View titleLayout;
    private View contentLayout;

    private HogAppsListener listener;

    private TimeFormatter timeFormatter;

    /**
     * Last values from onHogUpdate; a count above zero is the only thing that allows expand, and
     * the minutes drive the time text.
     */
    private int hogAppCount;
    private int extendMinutes;

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        layoutResId = R.layout.battery_hog_apps;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration lasts from onCreate to onDestroy, longer than the view does; updates are
        // only posted while an activity is attached.
        HogAppDataManager.getInstance().addHogListener(this);
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only if the host implements it. Every use checks for null.
        // setListener can also replace it.
        if (activity instanceof HogAppsListener) {
            this.listener = (HogAppsListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callbacks reach an activity that is gone.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleLayout = view.findViewById(R.id.ll_hog_apps_content_title);
        contentLayout = view.findViewById(R.id.ll_hog_apps_content);
        viewAllButton = (Button) view.findViewById(R.id.btn_battery_view_all_apps);
        viewAllDefaultTextColors = viewAllButton.getTextColors();
        unfoldButton = (ImageButton) view.findViewById(R.id.imgv_unfold_hog_apps);

        extendTimeText = (TextView) view.findViewById(R.id.txv_hog_app_ext_time);
        extendTimeDescText = (TextView) view.findViewById(R.id.txv_hog_app_ext_time_desc);

        viewAllButton.setOnClickListener(this);
        titleLayout.setOnClickListener(this);

        // Starts the panel folded; collapse does nothing if the layout already has the content
        // hidden.
        collapse();
    }

    @Override
    public void onDestroy() {
        HogAppDataManager.getInstance().removeHogListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while no activity is attached.
        FragmentActivity ctx = getActivity();
        if (ctx != null) {
            if (view.getId() == R.id.btn_battery_view_all_apps) {
                openAllApps();
            } else if (view.getId() == R.id.ll_hog_apps_content_title) {
                // Even if the panel is closed, expand refuses while the count is zero, so with no
                // hog apps a tap can only fold the panel.
                if (isContentExpanded()) {
                    collapse();
                } else {
                    expand();
                }
            }
        }
    }

    /**
     * Posts its work to the UI thread so any thread may call it; with no activity the request is
     * dropped. Opening or closing comes before updateHogAppsInfo, so the description color there
     * reads the new expanded state.
     */
    public void refreshHogAppsView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (hasHogApps()) {
                        expand();
                        updateHogAppsInfo(true);
                    } else {
                        collapse();
                        updateHogAppsInfo(false);
                    }
                }
            });
        }
    }
    /**
     * With apps it shows the unfold arrow and the time, and colors the description white when
     * expanded or black otherwise; without apps it hides the arrow and greys the text.
     */
    private void updateHogAppsInfo(boolean hasHogApps) {
        if (hasHogApps) {
            unfoldButton.setVisibility(View.VISIBLE);
            extendTimeText.setText(getExtendTimeText());
            extendTimeDescText.setText(getString(R.string.hog_app_available_text));
            extendTimeDescText.setTextColor(getResources().getColor(isContentExpanded() ? R.color.white : R.color.black));
        } else {
            unfoldButton.setVisibility(View.GONE);
            extendTimeText.setText("");
            extendTimeDescText.setText(getString(R.string.hog_app_unavailable_text));
            extendTimeDescText.setTextColor(getResources().getColor(R.color.extra_dark_grey));
        }
    }

    /**
     * Guarded because the title view is only set once onViewCreated has run.
     */
    private void setTitleBackground(int bgColor) {
        if (titleLayout != null) {
            titleLayout.setBackgroundColor(bgColor);
        }
    }

    /**
     * Only VISIBLE counts as expanded; INVISIBLE, GONE or a missing view all count as collapsed.
     */
    private boolean isContentExpanded() {
        return contentLayout != null && contentLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Acts only when expanded, so the listener hears false only when the content is actually
     * hidden.
     */
    public void collapse() {
        if (isContentExpanded()) {
            setTitleBackground(getResources().getColor(R.color.white));
            contentLayout.setVisibility(View.GONE);
            unfoldButton.setImageResource(R.drawable.icon_up_gray);
            extendTimeDescText.setTextColor(getResources().getColor(R.color.black_text));
            if (listener != null) {
                listener.onExpandChanged(false);
            }
        }
    }

    /**
     * Needs hog apps and a non-VISIBLE content view. The content is shown only if it was GONE, but
     * the title background and the listener call still happen when it was INVISIBLE.
     */
    public void expand() {
        if (hasHogApps() && !isContentExpanded()) {
            if (contentLayout != null && contentLayout.getVisibility() == View.GONE) {
                contentLayout.setVisibility(View.VISIBLE);
                unfoldButton.setImageResource(R.drawable.icon_down);
                extendTimeDescText.setTextColor(getResources().getColor(R.color.white));
            }

            setTitleBackground(getResources().getColor(R.color.dark_status_bar));

            if (listener != null) {
                listener.onExpandChanged(true);
            }
        }
    }

    /**
     * Switches between the primary style and the secondary style that reuses the saved default
     * colors. It then tries to expand, which has no effect without hog apps or when the panel is
     * already open.
     */
    public void updateViewAllButton(boolean isExtendMore) {
        if (isExtendMore) {
            viewAllButton.setText(R.string.battery_extend_more);
            viewAllButton.setBackgroundResource(R.drawable.bg_button_primary);
            viewAllButton.setTextColor(Color.WHITE);
        } else {
            viewAllButton.setText(R.string.view_all_apps);
            viewAllButton.setBackgroundResource(R.drawable.bg_button_secondary);
            viewAllButton.setTextColor(viewAllDefaultTextColors);
        }

        expand();
    }

    private String getExtendTimeText(){
        // The long literal keeps the product from overflowing int, which would happen above about
        // 35791 minutes; for example, 15 minutes gives 900000 ms.
        long millis = 60000l * extendMinutes;
        
        // One formatter is created lazily and reused; later calls only reset its millis.
        if (timeFormatter == null) {
            timeFormatter = new TimeFormatter(millis);
        } else {
            timeFormatter.setMillis(millis);
        }
    
        // Zero minutes yields an empty string instead of a formatted duration.
        return millis != 0 ? timeFormatter.formatLong(getActivity()) : "";
    }

    private boolean hasHogApps(){
        return hogAppCount > 0;
    }

    protected void openAllApps() {
        launchSubPage();
    }

    @Override
    public void onHogUpdate(final int extendMinutes, final int size) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    onHogAppsChanged(extendMinutes, size);
                }
            });
        }
    }

    private void launchSubPage()
    {
        FragmentActivity ctx = getActivity();
        if (ctx != null) {
            try {
                // Instantiated by class name; a bad cast or a failed instantiation ends in the
                // catch below.
                FragmentEx fe = (FragmentEx) FragmentEx.instantiate(ctx, "com.zenrivio.batteryadvisor.fragment.BOHogAppsPage");

                // The page is not inflated from XML, so it gets an attribute pass with no
                // attribute set.
                if (fe instanceof InflatableFragment) {
                    ((InflatableFragment)fe).onInflateAttributes(ctx, null, null);
                }

                FragmentExActivity fea = (FragmentExActivity)ctx;
                FragmentManagerWrapper fm = fea.supportFragmentManagerWrapper();
                // Any fragment already in subPane is removed in the same transaction, so the new
                // page replaces it and the hogApps back-stack entry can bring the old one back.
                FragmentHolder frag = fm.findFragmentById(R.id.subPane);

                FragmentTransactionWrapper trans = fm.beginTransaction();

                if (frag != null) {
                    trans.remove(frag.getWrapped());
                }

                trans.add(R.id.subPane, fe, null);
                trans.addToBackStack("hogApps");
                trans.commit();

                // Runs the transaction now instead of on a later pass of the fragment manager.
                fm.executePendingTransactions();
            } catch (Exception e) {
                // the sub page cannot be shown here; nothing to do
            }
        }
    }

    public void setListener(HogAppsListener listener) {
        this.listener = listener;
    }

    private void onHogAppsChanged(int extendTime, int size) {
        if (DebugLog.isLoggable("BatteryHogAppsFragment", Log.DEBUG)) {
            DebugLog.debug("BatteryHogAppsFragment", "onHogAppsChanged(), extendTime=" + extendTime + ", size=" + size);
        }
        if (hogAppCount != size || this.extendMinutes != extendTime) {
            hogAppCount = size;
            this.extendMinutes = extendTime;
        }

        // Runs on every update, even when nothing changed; because this method already runs on the
        // UI thread, runOnUiThread executes the refresh at once.
        refreshHogAppsView();

        if (listener != null) {
            listener.onHogAppsPresence(size > 0);
        }
    }
}
