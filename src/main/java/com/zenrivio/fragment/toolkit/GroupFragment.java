package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentHolder;

import java.util.ArrayList;

/**
 * Keeps its child fragments in the order they were added; indices follow that order.
 */
public class GroupFragment extends NestedFragment {
	private final ArrayList<FragmentHolder> fragments = new ArrayList<FragmentHolder>();

	/**
	 * Returns the number of fragments contained in the fragment group.
	 */
	public int getFragmentCount() {
		return fragments.size();
	}

	/**
	 * Returns the fragment at the specified position in the fragment group.
	 *
	 * @param position
	 *        - the position of the fragment to be returned
	 * 
	 */
	public FragmentHolder getFragment(int position) {
		FragmentHolder holder = null;

		// Out-of-range positions return null rather than throwing; FlowFragment relies on this to
		// detect a finished flow.
		if ((position >= 0) && (position < fragments.size())) {
			holder = fragments.get(position);
		}

		return holder;
	}

	/**
	 * Find a fragment by title.
	 *
	 * @param title
	 *        - the fragment title to be found
	 * 
	 */
	public FragmentHolder findFragmentByTag(String title) {
		for (FragmentHolder holder : fragments) {
			Object fragment = holder.getWrapped();

			if (fragment instanceof Titled) {
				// The first match wins; title must not be null.
				if (title.equals(((Titled) fragment).getTitle())) {
					return holder;
				}
			}
		}

		return null;
	}

	public int indexOfFragment(FragmentHolder fragment) {
		Object target = fragment.getWrapped();
		int res = -1;

		// Compares by identity of the wrapped fragment, so equal but distinct fragments do not
		// match. Returns the last match, or -1.
		for (int i = fragments.size() - 1; i >= 0; --i) {
			if (fragments.get(i).getWrapped() == target) {
				res = i;
				break;
			}
		}

		return res;
	}

	/**
	 * Returns the last index of the fragment with the given title, or -1.
	 *
	 * @param title
	 *        - the fragment title to be found
	 * 
	 */
	public int lastIndexOfTag(String title) {
		int res = -1;

		for (int i = fragments.size() - 1; i >= 0; --i) {
			FragmentHolder holder = fragments.get(i);
			Object fragment = holder.getWrapped();

			if (fragment instanceof Titled) {
				if (title.equals(((Titled) fragment).getTitle())) {
					res = i;
					break;
				}
			}
		}

		return res;
	}

	@Override
	protected void onFragmentAdded(FragmentHolder child) {
		super.onFragmentAdded(child);

		fragments.add(child);
	}

	@Override
	protected void onInflateFinished(boolean recovered) {
		// A fresh inflation discards the holders collected while adding children; a recovered
		// group keeps them.
		if (!recovered) {
			fragments.clear();
		}
	}
}
