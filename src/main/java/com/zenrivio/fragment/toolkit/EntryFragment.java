package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.framework.ui.R;
import com.zenrivio.plugin.PluginTypedArray;
import com.zenrivio.utils.MenuUtils;

import java.lang.ref.WeakReference;

/**
 * List entry backed by one clickable view. The stored background, icon, title and summary are
 * pushed into the views when they are created, so the setters do nothing until then.
 */
public class EntryFragment extends ActionFragment implements View.OnClickListener, View.OnKeyListener, Activatable,
	Selectable, Checkable, LevelListener {
	protected int backgroundResId = 0;
	protected int iconResId = 0;
	protected CharSequence title = null;
	protected CharSequence summary = null;
	private View entryView = null;
	private ImageView iconView = null;
	private TextView titleView = null;
	private TextView summaryView = null;
	private ImageView nextView = null;

	private boolean activated = false;
	private boolean checked = false;

	/**
	 * Select listeners are held weakly, so registering here does not keep a listener alive;
	 * cleared references are skipped on click.
	 */
	private final UniqueItemList<WeakReference> clickListeners = new UniqueItemList<WeakReference>(1);

	/**
	 * Set the background resource to be displayed.
	 *
	 * @param resid
	 *        The resource ID to be set
	 */
	public void setBackgroundResource(int resid) {
		if (entryView != null) {
			Drawable drawable = entryView.getBackground();

			MenuUtils.setBackgroundResource(entryView, resid);

			// Carry the level of the old background over to the new one.
			if (drawable != null) {
				// The new drawable starts at its own level, so the old level is reapplied or a
				// level-based background would lose its state.
				onLevelChanged(drawable.getLevel());
			}
		}
	}

	/**
	 * Set the title to be displayed.
	 */
	public void setTitle(CharSequence value) {
		if (titleView != null) {
			// A null value hides the view instead of showing an empty line.
			if (value != null) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(value);
			} else {
				titleView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set the summary to be displayed.
	 */
	public void setSummary(CharSequence value) {
		if (summaryView != null) {
			if (value != null) {
				summaryView.setText(value);
				summaryView.setVisibility(View.VISIBLE);
			} else {
				summaryView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set the icon resource ID to be displayed.
	 */
	public void setIconResource(int iconResId) {
		if (iconView != null) {
			// Zero leaves the current image in place rather than clearing it.
			if (iconResId != 0) {
				iconView.setImageResource(iconResId);
			}
		}
	}

	/**
	 * Set whether the next arrow is visible.
	 */
	public void setNextVisible(boolean visible) {
		if (nextView != null) {
			if (visible) {
				nextView.setVisibility(View.VISIBLE);
			} else {
				nextView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setOnSelectListener(OnSelectListener listener) {
		clickListeners.add(new WeakReference(listener));
	}

	@Override
	public void select() {
		// A disabled entry ignores programmatic selection, matching what a touch would do.
		if ((entryView != null) && (entryView.isEnabled())) {
			onClick(entryView);
		}
	}

	@Override
	public boolean isSelectable() {
		return (isFeatureAvailable()) && (entryView != null) && entryView.isEnabled();
	}

	/**
	 * Set whether the entry is enabled.
	 */
	public void setEntryEnabled(boolean enabled) {
		if (entryView != null) {
			entryView.setEnabled(enabled);
		}
	}

	public boolean isActivated() {
		return activated;
	}

	@Override
	public void setActivated(boolean isActivated) {
		// Only a real change reapplies the selected state.
		if (activated != isActivated) {
			activated = isActivated;
			updateSelected();
		}
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean isChecked) {
		if (checked != isChecked) {
			checked = isChecked;
			updateSelected();
		}
	}

	@Override
	public void onLevelChanged(int level) {
		if (entryView != null) {
			Drawable drawable = entryView.getBackground();

			if (drawable != null) {
				drawable.setLevel(level);
			}
		}
	}

	/**
	 * Set the default layout.
	 *
	 * @param ctx
	 */
	@Override
	protected void initLayout(Context ctx) {
		layoutResId = R.layout.entry_fragment;
	}

	/**
	 * Read the entry attributes declared in the layout.
	 *
	 * @param ctx
	 * @param attrs
	 * @param savedState
	 */
	@Override
	public void onInflateAttributes(Context ctx, AttributeSet attrs, Bundle savedState) {
		super.onInflateAttributes(ctx, attrs, savedState);

		// The styled attributes go through a wrapper call before use; the array is recycled after
		// the loop.
		TypedArray arr = PluginTypedArray.wrap(ctx.obtainStyledAttributes(attrs, R.styleable.EntryFragment));

		for (int i = 0, count = arr.getIndexCount(); i < count; ++i) {
			int attr = arr.getIndex(i);

			if (attr == R.styleable.EntryFragment_entryBackground) {
				backgroundResId = arr.getResourceId(attr, 0);
			} else if (attr == R.styleable.EntryFragment_entryIcon) {
				iconResId = arr.getResourceId(attr, 0);
			} else if (attr == R.styleable.EntryFragment_entryTitle) {
				title = arr.getString(attr);
			} else if (attr == R.styleable.EntryFragment_entrySummary) {
				summary = arr.getString(attr);
			}
		}

		arr.recycle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Layouts without an R.id.entry child use the root view as the entry.
		entryView = view.findViewById(R.id.entry);

		if (entryView == null) {
			entryView = view;
		}

		iconView = (ImageView) entryView.findViewById(R.id.icon);

		titleView = (TextView) entryView.findViewById(R.id.title);

		summaryView = (TextView) entryView.findViewById(R.id.summary);

		nextView = (ImageView) entryView.findViewById(R.id.next);

		// Applies values read from attributes before listeners are attached.
		applyViewState(entryView);

		entryView.setOnClickListener(this);

		entryView.setOnKeyListener(this);

		return view;
	}

	/**
	 * Callback for when the view is clicked.
	 *
	 * @param view
	 *        The clicked view
	 */
	@Override
	public void onClick(View view) {
		// Iterates a snapshot so listeners may register during the callback. The first listener
		// returning true consumes the click and skips performAction().
		for (WeakReference ref : clickListeners.snapshot()) {
			OnSelectListener listener = (OnSelectListener) ref.get();

			if ((listener != null) && listener.onClick(new FragmentHolder(this))) {
				return;
			}
		}

		performAction();
	}

	/**
	 * Update the views by the properties that is set
	 *
	 * @param view
	 *        The container view of the element views which need to be updated
	 */
	protected void applyViewState(View view) {
		// Zero keeps the layout's own background.
		if (backgroundResId != 0) {
			setBackgroundResource(backgroundResId);
		}

		setIconResource(iconResId);

		setTitle(title);

		setSummary(summary);

		updateSelected();
	}

	/**
	 * Returns whether the entry is both activated and checked.
	 *
	 * @return
	 */
	protected boolean isSelectedState() {
		// The view shows selected only when both flags are true; either alone is not enough.
		return ((activated & checked));
	}

	/**
	 * Applies the selected state to the entry view.
	 */
	private final void updateSelected() {
		if (entryView != null) {
			entryView.setSelected(isSelectedState());
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean res = true;

		// Only key-up of DPAD_CENTER clicks, so one press fires once; all other keys fall through.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && (KeyEvent.ACTION_UP == event.getAction())) {
			onClick(view);
		} else {
			res = false;
		}

		return res;
	}
}
