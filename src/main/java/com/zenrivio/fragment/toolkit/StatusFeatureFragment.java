/*
 * Shows a feature entry whose indicator image and notch background display a risk level, and
 * reports a rating for the entry to the shared RiskRatingManager under a tag unique to the
 * instance. onCreate builds and registers the tag. onCreateView finds the indicator, notch and
 * summary views. updateState and applyRiskLevel choose the displayed level, and updateRiskRating
 * publishes the matching rating or withdraws it while hidden. onDestroy removes the tag when
 * rating is enabled. Both the display and the rating use riskLevel when the action is enabled;
 * otherwise they depend on the "user_registered" flag.
 */
package com.zenrivio.fragment.toolkit;

import com.zenrivio.batteryoptimizer.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.plugin.PluginTypedArray;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;
import com.zenrivio.settings.UserInfo;

public class StatusFeatureFragment extends FeatureFragment {
    protected ImageView indicator;
    /**
     * 0 means no statusIndicator attribute was given, so the layout's own image is kept.
     */
    protected int indicatorResId = 0;
    protected boolean ratingEnabled = true;
    private Drawable notchBackground;
    /**
     * Starts at Safe; this class only reads it, passing it to the indicator and to the manager.
     */
    private RiskLevel riskLevel = RiskLevel.Safe;
    /**
     * Built in onCreate and used as the manager key until onDestroy.
     */
    private String riskTag;
    private View summaryPane;

    @Override
    protected void initLayout(Context context) {
        super.initLayout(context);
        layoutResId = R.layout.feature_fragment;
    }

    @Override
    public void onInflateAttributes(Context context, AttributeSet attrs, Bundle savedInstanceState) {
    super.onInflateAttributes(context, attrs, savedInstanceState);

    TypedArray array = PluginTypedArray.wrap(context.obtainStyledAttributes(attrs,
            R.styleable.StatusFeatureFragment));

    int indexCount = array.getIndexCount();

    // The loop visits only the attributes actually set, so an absent attribute keeps its field
    // default.
    for (int i = 0; i < indexCount; i++) {
        int attr = array.getIndex(i);

        if (attr == R.styleable.StatusFeatureFragment_statusIndicator) {
        indicatorResId = array.getResourceId(attr, 0);
        } else if (attr == R.styleable.StatusFeatureFragment_statusRating) {
        ratingEnabled = array.getBoolean(attr, true);
        }
    }

    // Recycled once both values are copied into fields; the array is not used afterwards.
    array.recycle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hashCode keeps the tag apart for several fragments with the same featureName, for example
        // "uri.sf.12345".
        riskTag = featureName + ".sf." + String.valueOf(hashCode());

        FragmentActivity activity = getActivity();
        // Without an activity the tag is not registered here, and updateRiskRating also does
        // nothing.
        if (activity != null) {
            RiskRatingManager manager = RiskRatingManager.getInstance(activity);
            manager.addUri(riskTag);
        }

        updateRiskRating();
    }

    @Override
    public void onDestroy() {
        // For removing risk rating on fragment basis

        if (ratingEnabled) {
            // Removal depends on ratingEnabled, so with rating disabled the tag stays registered.
            RiskRatingManager manager = RiskRatingManager.getInstance(getActivity());
            manager.removeUri(riskTag);
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        indicator = (ImageView) view.findViewById(R.id.indicator);

        if (indicator != null && indicatorResId != 0) {
        indicator.setImageResource(indicatorResId);
        }

        View notch = view.findViewById(R.id.notch);

        if (notch != null) {
        // The notch background drawable is kept so that setIndicatorLevel can change its level
        // directly.
        notchBackground = notch.getBackground();
        }

        summaryPane = view.findViewById(R.id.summaryPane);

        // The current level is applied as soon as the views exist, before any state update.
        setIndicatorLevel(riskLevel.ordinal());

        return view;
    }

    @Override
    protected boolean isSelectedState() {
    // Selected when the entry is activated or checked, unlike EntryFragment, which needs both.
    return (isActivated() || isChecked());
    }

    @Override
    public void setSummary(CharSequence text) {
        if (summaryPane != null) {
            // null text hides the summary pane, and the indicator follows the pane's visibility.
            summaryPane.setVisibility((text != null) ? View.VISIBLE
                    : View.GONE);

            if (indicator != null) {
                indicator.setVisibility(summaryPane.getVisibility());
            }
        }

        super.setSummary(text);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding withdraws the rating and showing publishes it again, through the isHidden check
        // in updateRiskRating.
        updateRiskRating();
    }

    @Override
    protected void updateState(boolean refreshing) {
        // The level is applied before the superclass update runs.
        applyRiskLevel(riskLevel);

        super.updateState(refreshing);
    }

    protected void applyRiskLevel(RiskLevel level) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (isActionEnabled()) {
                setIndicatorLevel(level.ordinal());
            } else {
                if (UserInfo.getBoolean(activity, "user_registered")) {
                    // values().length is one more than the highest ordinal, so registered users
                    // get a drawable level beyond every RiskLevel, while the rating published for
                    // them is Info.
                    setIndicatorLevel(RiskLevel.values().length);
                } else {
                    setIndicatorLevel(RiskLevel.Reminding.ordinal());
                }
            }
            // The published rating follows the same three-way choice as the displayed level.
            updateRiskRating();
        }
    }

    /**
     * Publishes this fragment's rating, or withdraws it while hidden.
     */
    protected void updateRiskRating() {
        FragmentActivity activity = getActivity();
        if ((activity != null) && (ratingEnabled)) {
            RiskRatingManager manager = RiskRatingManager.getInstance(getActivity());

            // Hidden is checked first, so a hidden entry is removed whatever its action state.
            if (isHidden()) {
                manager.removeUri(riskTag);
            } else if (isActionEnabled()) {
                manager.setRated(riskTag, riskLevel);
            } else {
                if (UserInfo.getBoolean(activity, "user_registered")) {
                    manager.setRated(riskTag, RiskLevel.Info);
                } else {
                    manager.setRated(riskTag, RiskLevel.Reminding);
                }
            }
        }
    }

    private void setIndicatorLevel(int level) {
        // The onLevelChanged hook runs before the drawables change, and it runs even when no
        // drawable was found.
        onLevelChanged(level);

        if (notchBackground != null) {
            notchBackground.setLevel(level);
        }

        if (indicator != null) {
            indicator.setImageLevel(level);
        }
    }
}
