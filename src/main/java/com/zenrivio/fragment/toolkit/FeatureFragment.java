/*
 * Shows an entry whose action depends on the license state. `onStart` registers this fragment as a
 * license listener and calls `onLicenseChanged` at once; `onStop` unregisters it. Each license
 * change sets `actionEnabled`, hides the fragment when the feature is unavailable, and posts UI
 * refreshes through two runnables. While the action is disabled, a click opens the disabled intent
 * or fragment instead of the normal action, and the icon, summary and next arrow are redrawn to
 * match.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.framework.ui.R;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.plugin.PluginTypedArray;
import com.zenrivio.settings.UserInfo;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.PhoneUtils;

public class FeatureFragment extends EntryFragment implements com.zenrivio.license.LicenseListener {
	protected int disabledIconResId = 0;
	protected String disabledIntentAction = null;
	protected String disabledFragmentName = null;
	protected CharSequence disabledSubtext = null;

	/**
	 * Starts true, so `setActionEnabled` posts an update only once the license first reports the
	 * feature disabled, or on a later flip.
	 */
	private boolean actionEnabled = true;

	public boolean isActionEnabled() {
		return actionEnabled;
	}

	public void setActionEnabled(boolean enabled) {
		// Only a real change posts `updateStateRunnable`. `runOnUiThread` lets this be called from
		// any thread, and the update is dropped while no activity is attached.
		if (enabled != actionEnabled) {
			actionEnabled = enabled;

			final Activity act = getActivity();

			if (act != null) {
				act.runOnUiThread(updateStateRunnable);
			}
		}
	}

	@Override
	protected void initLayout(Context context) {
		super.initLayout(context);

		Resources res = context.getResources();

		// Masking off the alpha byte leaves six hex digits for the font tag, e.g. 0xFF336699
		// becomes 336699.
		int color = res.getColor(R.color.subtext_disabled_feature) & 0xFFFFFF;

		String html = String.format("<font color=\"#%06X\">%s</font>", color,
			context.getString(R.string.feature_expired_subtext));

		disabledSubtext = Html.fromHtml(html);

		Context app = context.getApplicationContext();

		// Default disabled action, taken from the purchase intent; the `disabledIntent` attribute
		// in `onInflateAttributes` assigns the same field.
		disabledIntentAction = PhoneUtils.getPurchaseIntent(app).getAction();
	}

	/**
	 * Read the feature attributes declared in the layout.
	 *
	 * @param context
	 * @param attrs
	 * @param savedState
	 */
	@Override
	public void onInflateAttributes(Context context, AttributeSet attrs, Bundle savedState) {
		super.onInflateAttributes(context, attrs, savedState);

		// Reads only the feature-specific attributes after the entry attributes; the array is
		// recycled once the loop ends.
		TypedArray arr = PluginTypedArray.wrap(context.obtainStyledAttributes(attrs, R.styleable.FeatureFragment));

		for (int i = 0, count = arr.getIndexCount(); i < count; ++i) {
			int attr = arr.getIndex(i);

			if (attr == R.styleable.FeatureFragment_disabledIcon) {
				disabledIconResId = arr.getResourceId(attr, 0);
			} else if (attr == R.styleable.FeatureFragment_disabledIntent) {
				disabledIntentAction = arr.getString(attr);
			} else if (attr == R.styleable.FeatureFragment_disabledFragment) {
				disabledFragmentName = arr.getString(attr);
			}
		}

		arr.recycle();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registers for license changes, then calls `onLicenseChanged` directly so the state is
		// right without waiting for a change.
		com.zenrivio.license.LicenseManagerDelegate lmm = new com.zenrivio.license.LicenseManagerDelegate(getActivity());

		lmm.addListener(this);

		onLicenseChanged();
	}

	@Override
	public void onStop() {
		super.onStop();

		com.zenrivio.license.LicenseManagerDelegate lmm = new com.zenrivio.license.LicenseManagerDelegate(getActivity());

		lmm.removeListener(this);
	}

	/**
	 * Runs the action; while the action is disabled, opens the disabled intent or fragment instead.
	 */
	@Override
	public boolean performAction() {
		boolean res = true;

		// When disabled, nothing is launched if `isMssb` is true. Otherwise the disabled intent is
		// tried first, and the disabled fragment only if that fails and the fragment is not
		// embedded or launching is forced. Only a failed fragment launch returns false.
		if (actionEnabled) {
			res = super.performAction();
		} else {

			ConfigManager cm = ConfigManager.getInstance(getActivity());
			if (!cm.isMssb()) {
				if (!launchIntent(disabledIntentAction)) {
					if (forceFragmentLaunch || !isEmbedded()) {
						if (!launchFragment(disabledFragmentName, launchArguments, launchOptions)) {
							res = false;
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Notified that the license is changed.
	 */
	@Override
	public void onLicenseChanged() {
		// The enabled state posts the icon, summary and arrow refresh, availability sets hidden,
		// and the premium label is refreshed afterwards.
		setActionEnabled(isFeatureEnabled());

		setFragmentHidden(!(isFeatureAvailable()));

		scheduleRefresh();
	}

	/**
	 * Posts the premium label update to the UI thread.
	 */
	protected void scheduleRefresh() {
		Activity act = getActivity();
		if (act != null) {
			act.runOnUiThread(premiumLabelRunnable);
		}
	}

	private final Runnable updateStateRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads `actionEnabled` when the runnable runs, not when it was posted, so several
			// quick flips render only the latest value.
			updateState(actionEnabled);
		}
	};

	/**
	 * Render the feature fragment by action state.
	 */
	protected void updateState(boolean enabled) {
		if ((isAdded()) && (getView() != null)) {
			// A local copy, so the inflated `iconResId` field stays intact and can be restored
			// when the action is enabled again.
			int iconResId = this.iconResId;

			if ((!actionEnabled) && (disabledIconResId != 0)) {
				iconResId = disabledIconResId;
			}

			setIconResource(iconResId);

			updateSummary();

			setNextVisible(actionEnabled);
		}
	}

	private final Runnable premiumLabelRunnable = new Runnable() {
		@Override
		public void run() {
			updatePremiumLabel();
		}
	};

	/**
	 * Render the premium label.
	 */
	protected void updatePremiumLabel() {
		if ((isAdded()) && (getView() != null)) {
			View pl = getView().findViewById(R.id.premium_label);

			if (pl != null) {
				ConfigManager configManager = ConfigManager.getInstance(getActivity());

				if (configManager.isFreemiumFeatureEnabled(1)) {
					LicenseManagerDelegate lmdlgt = new LicenseManagerDelegate(getActivity());
					int subType = lmdlgt.getSubscriptionType2();
					boolean visible;

					// Subscription types 3, 4 and 5 never show the label; other types show it only
					// for premium features.
					if ((3 != subType) && (4 != subType) && (5 != subType) && isPremiumFeature()) {
						visible = true;

						/*
						 * Only the outermost premium fragment shows the label
						 */
						FragmentHolder fh = parentFragmentWrapper();

						// Walks up the parents and hides the label if any ancestor `BaseFragment`
						// is itself premium. The walk stops at an ancestor that is not a
						// `FragmentEx`.
						while (fh != null) {
							if ((fh.getWrapped() instanceof BaseFragment)
								&& (((BaseFragment) fh.getWrapped()).isPremiumFeature())) {
								visible = false;
								break;
							}
							fh = (fh.getWrapped() instanceof FragmentEx)
								? ((FragmentEx) fh.getWrapped()).parentFragmentWrapper() : null;
						}
					} else {
						visible = false;
					}

					pl.setVisibility(visible ? View.VISIBLE : View.GONE);
				} else {
					pl.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Display the summary for the current registration and license state.
	 */
	private void updateSummary() {
		final Activity act = getActivity();
		final View view = getView();

		if ((act == null) || (view == null)) {
			return;
		}

		TextView tv = (TextView) view.findViewById(R.id.summary);

		// An unregistered user always sees the reminder summary, whatever the license or action
		// state.
		boolean appActivated = UserInfo.getBoolean(getActivity(), "user_registered");
		if (!appActivated) {
			Resources res = act.getResources();

			int color = res.getColor(R.color.text_reminder) & 0xFFFFFF;

			String html = String.format("<font color=\"#%06X\">&nbsp;%s</font>", color,
				act.getString(R.string.activate_now));

			setSummary(Html.fromHtml(html));

			// `StatusFeatureFragment` gets the reminder text but no reminder drawable.
			if (!(this instanceof StatusFeatureFragment)) {
				PhoneUtils.setDrawables(tv, R.drawable.ic_reminder_square, 0, 0, 0);
			}

			tv.setVisibility(View.VISIBLE);
		} else {
			// Clears any reminder drawable left from the unregistered state.
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			LicenseManagerDelegate lmdlgt = new LicenseManagerDelegate(getActivity());

			if ((2 == lmdlgt.getSubscriptionType2()) && (!actionEnabled)) {

				// Re-reads the subscription type through a fresh delegate. The expired subtext
				// shows when `isMssb` is false and either that type is no longer 2 or
				// `getMssEnumForLicense` is nonzero; otherwise the summary is hidden.
				lmdlgt = new LicenseManagerDelegate(getActivity());
				ConfigManager cm = ConfigManager.getInstance(getActivity());

				if (!cm.isMssb()
					&& ((lmdlgt.getSubscriptionType2() != 2) || (cm.getMssEnumForLicense() != 0L))) {
					setSummary(disabledSubtext);
				} else {

					setSummary(null);
				}
			} else {
				// Falls back to the summary read from the layout attributes.
				setSummary(summary);
			}
		}
	}
}
