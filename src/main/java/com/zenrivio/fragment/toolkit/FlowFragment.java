/*
 * Runs the `Finishable` children one after another. `currentIndex` points at the running child,
 * and it is saved and restored with the instance state. After inflation the flow registers itself
 * as finish listener on each `Finishable` child. `onFinished` advances the index only when the
 * reporting child is the current one, then calls `execute` to start the next. Once no `Finishable`
 * child remains, `finish` notifies this flow's own listeners.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;

import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentHolder;

import java.lang.ref.WeakReference;

/**
 * FlowFragment executes its child tasks one after another and notifies its listeners when all of them are
 * finished.
 */
public class FlowFragment extends GroupFragment implements Finishable, Finishable.FinishListener {
	/**
	 * Weak references keep this flow from holding its listeners alive; cleared ones are skipped
	 * when notified.
	 */
	private final UniqueItemList<WeakReference> listeners = new UniqueItemList<WeakReference>(1);
	private int currentIndex = 0;

	/**
	 * To trigger the next fragment to execute
	 */
	@Override
	public void execute() {
		Finishable next = null;

		// Children that are not `Finishable` are stepped over. For example, with [A plain, B
		// `Finishable`] and `currentIndex` 0, A is skipped, `currentIndex` becomes 1, and B runs.
		for (int i = currentIndex, count = getFragmentCount(); i < count; ++i) {
			FragmentHolder holder = getFragment(i);
			Object fragment = holder.getWrapped();

			if (fragment instanceof Finishable) {
				next = (Finishable) fragment;
				break;
			}

			++currentIndex;
		}

		if (next != null) {
			if (DebugLog.isLoggable("FlowFragment", Log.DEBUG)) {
				String tip = "Execute task(" + currentIndex + "): " + next.toString();
				DebugLog.debug("FlowFragment", tip);
			}

			next.execute();
		} else {
			DebugLog.debug("FlowFragment", "Flow is finished.");

			// Also reached right away for a group with no `Finishable` children.
			finish();
		}
	}

	/**
	 * To trigger all the parent's nodes of this flow to execute next
	 */
	@Override
	public void finish() {
		if (DebugLog.isLoggable("FlowFragment", Log.DEBUG)) {
			DebugLog.debug("FlowFragment",
				"finish(), this = " + this.getClass().getName());
		}

		// Listeners are called later through `TaskRunner`, not inside this call, and a snapshot is
		// iterated so listeners may change the list meanwhile.
		if (listeners.size() > 0) {
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					for (WeakReference ref : listeners.snapshot()) {
						FinishListener listener = (FinishListener) ref.get();

						if (listener != null) {
							listener.onFinished(new FragmentHolder(FlowFragment.this));
						}
					}
				}
			});
		}
	}

	@Override
	public void addFinishListener(FinishListener parent) {
		listeners.add(new WeakReference(parent));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("mfe:flow:savedStepIndex", currentIndex);
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		if (savedState != null) {
			// Restores the step before `super.onActivityCreated` runs.
			currentIndex = savedState.getInt("mfe:flow:savedStepIndex");

			if (DebugLog.isLoggable("FlowFragment", Log.DEBUG)) {
				DebugLog.debug("FlowFragment", "Restored: currentIndex = " + currentIndex);
			}
		}

		super.onActivityCreated(savedState);
	}

	@Override
	protected void onInflateFinished(boolean recovered) {
		super.onInflateFinished(recovered);

		DebugLog.debug("FlowFragment", "onPostInflation()");

		for (int i = 0, count = getFragmentCount(); i < count; ++i) {
			FragmentHolder holder = getFragment(i);
			Object fragment = holder.getWrapped();

			if (fragment instanceof Finishable) {
				((Finishable) fragment).addFinishListener(this);
			}
		}
	}

	@Override
	public void onFinished(FragmentHolder holder) {
		Object objFinished = holder.getWrapped();
		FragmentHolder current = getFragment(currentIndex);

		// `getFragment` yields null when the index is past the last child, e.g. a late finish
		// after the flow ended.
		if (current == null) {
			DebugLog.error("FlowFragment", "onFinished: current task is null, returning");
			return;
		}

		Object objCurrent = current.getWrapped();

		if (DebugLog.isLoggable("FlowFragment", Log.DEBUG)) {
			DebugLog.debug("FlowFragment", "onFinished(" + objFinished.toString()
				+ "), currentIndex = " + currentIndex + ", task = "
				+ (objCurrent != null ? objCurrent.toString() : "null"));
		}

		// Stale or repeated finish reports from other children are ignored, so the flow advances
		// once per current child.
		if (objCurrent == objFinished) {
			++currentIndex;

			execute();
		}
	}
}
