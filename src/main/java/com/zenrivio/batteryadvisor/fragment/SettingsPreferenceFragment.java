/*
 * Shows a settings row that opens and closes a feature fragment below it, with an up or down arrow
 * showing which. The expanded flag is the only state: onClick flips it after starting or closing
 * the fragment, and onViewCreated reads it to pick the arrow when the view is rebuilt. Opening
 * goes through startFragment, which creates the fragment by class name, hides whatever holds the
 * tag or container, replaces it and runs the transaction at once.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.ads.R;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.FragmentTransactionWrapper;
import com.zenrivio.fragment.toolkit.InflatableFragment;
import com.zenrivio.fragment.toolkit.MonoFeatureFragment;

public class SettingsPreferenceFragment extends MonoFeatureFragment {

	// whether the feature fragment is currently shown below this entry
	private boolean expanded;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View v = view.findViewById(R.id.next);
		if (v != null && v instanceof ImageView) {
			if (expanded) {
				((ImageView) v).setImageResource(com.zenrivio.batteryoptimizer.R.drawable.icon_up_blue);
			} else {
				((ImageView) v).setImageResource(com.zenrivio.batteryoptimizer.R.drawable.icon_down_blue);
			}
		}
	}
	
	/**
	 * The arrow is looked up inside the clicked view. Opening passes no back stack id and no
	 * arguments, and closing uses the same class, container and tag that opening used.
	 */
	@Override
	public void onClick(View v) {
		View nextView = v.findViewById(R.id.next);
		if (expanded) {
			closeFragment(fragmentClass, containerId, fragmentTag);
			if (nextView != null && nextView instanceof ImageView) {
				((ImageView) nextView).setImageResource(com.zenrivio.batteryoptimizer.R.drawable.icon_down_blue);
			}
			expanded = false;
		} else {
			startFragment(fragmentClass, containerId, fragmentTag, null, null);
			if (nextView != null && nextView instanceof ImageView) {
				((ImageView) nextView).setImageResource(com.zenrivio.batteryoptimizer.R.drawable.icon_up_blue);
			}
			// Set even when startFragment returns false, so a failed start still shows the up
			// arrow and the next click tries to close.
			expanded = true;
		}
	}
	
	
	/**
	 * Returns true only after the transaction has run. A null class name skips the try body and
	 * returns false. Any exception, such as a host activity that is not a FragmentExActivity, is
	 * logged at debug level and also yields false.
	 */
	public boolean startFragment(final String fragmentClassName, int containerId, final String tag,
			final String backStackId, final Bundle arguments) {
				final String TAG = "SettingsPreferenceFragment";
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debug(TAG, "startFragment : " + fragmentClassName + " :" + containerId + " :" + tag);
				}

				final FragmentEx fragment;
				try {
					if (fragmentClassName != null) {
						final FragmentActivity activity;

						activity = getActivity();
						fragment = (FragmentEx) FragmentEx.instantiate(activity, fragmentClassName);
						// An InflatableFragment gets its attribute callback with null attributes;
						// any other fragment only logs a warning.
						if (fragment instanceof InflatableFragment) {
							((InflatableFragment) fragment).onInflateAttributes(activity, null, null);
					} else {
						if (DebugLog.isLoggable(TAG, Log.WARN)) {
							DebugLog.warn(TAG, "Instantiating an non-CapabilityInflatable fragment - " + fragmentClassName);
						}
					}

						if (arguments != null) {
							fragment.setArguments(arguments);
					}
					FragmentTransactionWrapper transaction;
					FragmentHolder current;
					FragmentManagerWrapper fragmentManager;

					fragmentManager = ((FragmentExActivity) activity).supportFragmentManagerWrapper();
					if (tag != null) {
						current = fragmentManager.findFragmentByTag(tag);
					} else {
						current = fragmentManager.findFragmentById(containerId);
					}
					transaction = fragmentManager.beginTransaction();

					if (current != null) {
						transaction.hide(current.getWrapped());
					}
					transaction.replace(containerId, fragment, tag);
					// With the null backStackId passed from onClick, the change is kept off the
					// back stack, so Back does not undo the expansion.
					if (backStackId != null) {
						transaction.addToBackStack(backStackId);
					}
					transaction.commit();
					fragmentManager.executePendingTransactions(); // need to process immediately
					return true;
				}
			} catch (final Exception e) {
				if (DebugLog.isLoggable(TAG, Log.DEBUG)) {
					DebugLog.debug(TAG, "startFragment(" + fragmentClassName + ")", e);
				}
			}
			return false;
		}
}
