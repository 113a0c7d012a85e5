/*
 * Shows a page with the current hog-app summary and a button that opens the accessibility
 * tutorial. The fragment listens to HogAppDataManager from onResume to onPause. Each onHogUpdate
 * call posts its view changes to the views themselves, so they run on the UI thread. The source
 * argument sets which layouts are visible and whether the stop button is enabled. The hog count
 * sets the summary text, the hint image and the hint text. Each posted task checks that the
 * fragment still has an activity before it touches a view.
 */
package com.zenrivio.batteryadvisor.fragment;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetor.battery.accessibilityimpl.BAAccessibilityManager;
import com.elmetor.accessibility.battery.AccessibilityGA;
import com.zenrivio.batteryadvisor.utils.DurationFormatter;
import com.zenrivio.batteryoptimizer.event.HogAppDataManager;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.SubPaneFragment;

public class BOHogAppsPage extends SubPaneFragment implements HogAppDataManager.HogAppListener {

    /**
     * These views are found in onViewCreated. The listener is added only in onResume, after they
     * exist, so onHogUpdate can rely on them.
     */
    private ImageView hintImageView;
    private TextView hintTextView;
    private TextView summaryView;
    private View hogAppsTitleLayout;
    private View hogAppsHintLayout;
    private TextView noAppHintView;
    private TextView titleView;
    private Button stopAppButton;


    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        // Stores this page's layout in the inherited layoutResId field, after the superclass has
        // initialised.
        this.layoutResId = R.layout.fragment_hog_apps_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DebugLog.debug("BOHogAppsPage", "onViewCreated");

        summaryView = (TextView) view.findViewById(R.id.pageSummary);
        // Until the first update arrives, the summary shows the zero-count text.
        summaryView.setText(buildSummaryText(0));
        hintImageView = (ImageView) view.findViewById(R.id.iv_hint_image);
        hintTextView = (TextView) view.findViewById(R.id.tv_hint_text);

        hogAppsTitleLayout = view.findViewById(R.id.ll_hog_apps_title);
        hogAppsHintLayout = view.findViewById(R.id.ll_hog_apps_hint);
        noAppHintView = (TextView) view.findViewById(R.id.tv_no_app_hint);
        titleView = (TextView) view.findViewById(R.id.pageTitle);
        titleView.setText(R.string.rank_sort_tips1);

        DebugLog.debug("BOHogAppsPage", "Stop app acc set click listener");
        stopAppButton = (Button) view.findViewById(R.id.stop_app_acc);
        // The label is set here in code and replaces any text the layout gives the button.
        stopAppButton.setText("Stop App");
        stopAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BAAccessibilityManager am = BAAccessibilityManager.getInstance();
                DebugLog.debug("BOHogAppsPage", "onClick BAAccessibilityManager");
                // The tutorial starts only when the manager reports SUPPORTED. Any other reason is
                // ignored and gives the user no feedback.
                switch (am.getNotAllowedReason(getActivity())) {
                    case SUPPORTED:
                        am.resolveTutorialAction(getActivity(), AccessibilityGA.TRIGGERS.BATTERY_MAIN_SCREEN, false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The count is formatted as minutes. With zero or a negative count the no-hog text is used.
     * Otherwise DurationFormatter.formatMinutes(hogCount) is placed into rank_sort_tips5, and that
     * text is placed into rank_sort_tips2. For example, 90 is formatted by formatMinutes and then
     * wrapped twice.
     */
    private String buildSummaryText(int hogCount){
        String summaryText;
        if (hogCount <= 0){
            summaryText = getString(R.string.rank_sort_tips7);
        } else {
            String timeDesc = String.format(getString(R.string.rank_sort_tips5), DurationFormatter.formatMinutes(hogCount));
            summaryText = String.format(getString(R.string.rank_sort_tips2), timeDesc);
        }
        return summaryText;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener while paused stops updates from being posted to a page the user
        // cannot see.
        HogAppDataManager.getInstance().removeHogListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        HogAppDataManager.getInstance().addHogListener(this);
    }

    /**
     * The source and the count act on their own. A source of 0 hides the title and hint layouts,
     * shows the no-app text and disables the stop button. Any other source does the reverse. The
     * summary, image and hint text depend only on hogCount, so source 0 with a positive count
     * still shows the blue image.
     */
    @Override
    public void onHogUpdate(final int hogCount, int source) {
        if (source == 0) {
            hogAppsTitleLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && hogAppsTitleLayout != null) {
                        hogAppsTitleLayout.setVisibility(View.GONE);
                    }
                }
            });
            hogAppsHintLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && hogAppsHintLayout != null) {
                        hogAppsHintLayout.setVisibility(View.GONE);
                    }
                }
            });
            noAppHintView.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && noAppHintView != null) {
                        noAppHintView.setVisibility(View.VISIBLE);
                    }
                }
            });
            stopAppButton.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && stopAppButton != null) {
                        stopAppButton.setEnabled(false);
                    }
                }
            });
        } else {
            hogAppsHintLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && hogAppsHintLayout != null) {
                        hogAppsHintLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            hogAppsTitleLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && hogAppsTitleLayout != null) {
                        hogAppsTitleLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            noAppHintView.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && noAppHintView != null) {
                        noAppHintView.setVisibility(View.GONE);
                    }
                }
            });
            stopAppButton.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && stopAppButton != null) {
                        stopAppButton.setEnabled(true);
                    }
                }
            });
        }
        // hogCount is final so these tasks can use it after this call returns.
        summaryView.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    DebugLog.debug("observer", "observer update text");
                    if (summaryView != null) {
                        summaryView.setText(buildSummaryText(hogCount));
                    }
                }
            }
        });
        hintImageView.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // A count of zero or below gives the gray image. Any positive count gives the
                    // blue one.
                    if (hogCount <= 0) {
                        if (hintImageView != null) {
                            hintImageView.setImageResource(R.drawable.hint_image_gray);
                        }
                    } else {
                        if (hintImageView != null) {
                            hintImageView.setImageResource(R.drawable.hint_image_blue);
                        }
                    }
                }
            }
        });
        hintTextView.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (hogCount <= 0) {
                        if (hintTextView != null) {
                            hintTextView.setText(R.string.rank_sort_tips6);
                        }
                    } else {
                        if (hintTextView != null) {
                            hintTextView.setText(R.string.rank_sort_tips3);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clears the button's listener before the superclass teardown, so the anonymous listener
        // no longer holds this fragment.
        if (stopAppButton != null) {
            stopAppButton.setOnClickListener(null);
        }
        super.onDestroy();
    }

}
