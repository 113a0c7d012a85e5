/*
 * Main screen built on TwoPaneActivity. It reduces the intent action to a short name and runs it
 * as a pending action once the panes exist, either opening a menu in the main pane's menu bar or
 * selecting a main item. A new intent carrying both clear-top and single-top first pops the back
 * stack, and both onCreate and onNewIntent finish the activities that a stack filter selects. A
 * Finishable fragment attached in the main task slot is kept and executed again after creation and
 * after each new intent. finish() is intercepted so that a registered user with IxsaRix on gets
 * deactivation instead.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;

import com.zenrivio.activitystack.ActivityFilters;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerWrapper;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.fragment.toolkit.Finishable;
import com.zenrivio.fragment.toolkit.GroupFragment;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.resources.common.R;
import com.zenrivio.settings.UserInfo;
import com.ixsarix.core.IxsaRixManager;

public class MainActivity extends TwoPaneActivity implements Finishable.FinishListener {
	public static final boolean FEATURE_MENUBAR = true;
	private Finishable taskFragment = null;

	private static String logTag = "MainActivity";
	private String pendingAction;
	private boolean navigatingBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_screen);

		if (savedInstanceState == null) {
			// Only a fresh start reads the launch intent. The action runs later, in onPostCreate,
			// once the fragments exist.
			pendingAction = extractActionName(getIntent());
			new ActivityStackDelegate(this).finishActivities(new ActivityFilters.NotSameActivityFilter(this));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		int flags = intent.getFlags();
		// Both flags must be set. For example, a relaunch with clear-top and single-top pops the
		// back stack before the new action is handled.
		if (((Intent.FLAG_ACTIVITY_CLEAR_TOP & flags) != 0) && ((Intent.FLAG_ACTIVITY_SINGLE_TOP & flags) != 0)) {
			popLastFragment();
		}

		pendingAction = extractActionName(intent);
		handlePendingAction();
		new ActivityStackDelegate(this).finishActivities(new ActivityFilters.NotSameActivityFilter(this));
		notifyTaskFragment();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// On a first start in two-pane mode, the default fragment's action runs before
		// super.onPostCreate, and the pending action is handled only after that.
		if (savedInstanceState == null) {
			if (isTwoPane()) {
				FragmentHolder mainHolder = findFragmentByWho("default");
				if ((mainHolder != null) && (mainHolder.getWrapped() instanceof ActionFragment)) {
					ActionFragment action = (ActionFragment) mainHolder.getWrapped();
					action.takeAction();
				}
			}
		}

		super.onPostCreate(savedInstanceState);
		notifyTaskFragment();
		handlePendingAction();
	}

	@Override
	public void handleAttachFragment(FragmentHolder holder) {
		super.handleAttachFragment(holder);

		// Only the fragment with id mainTask becomes the task fragment, and a later attach there
		// replaces the stored reference.
		if ((holder.getId() == R.id.mainTask) && (holder.getWrapped() instanceof Finishable)) {
			taskFragment = (Finishable) holder.getWrapped();
			taskFragment.addFinishListener(this);
		}
	}

	@Override
	public boolean ensureResources() {
		// The superclass result is ignored and true is always returned, so back never falls
		// through to the platform default. With an empty back stack, the main pane is reset
		// instead.
		super.ensureResources();

		if ((supportFragmentManagerWrapper().getBackStackEntryCount() == 0) && !isFinishing()) {
			resetMainPane();
		}

		return true;

	}

	@Override
	public void finish() {
		// A finish call made while already finishing does nothing.
		if (!isFinishing()) {
			// When registration and IxsaRix are both active, finishing is replaced by
			// deactivation and the activity stays open.
			if (!resetIxsaRixIfRegistered()) {
				super.finish();
			}
		}
	}

	public void finishActivity(boolean preserveBackStack) {
		// Finishes directly, skipping the IxsaRix check.
		super.finish();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home/up pops back to the entry with id 0 inclusive, instead of going through the normal
		// back handling.
		if (android.R.id.home == item.getItemId()) {
			popLastFragment();
			return true;
		} else {
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public void onFinished(FragmentHolder fragment) {
		DebugLog.debug(logTag, "Task is finished");

	}

	@Override
	protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if (DebugLog.isLoggable(logTag, Log.DEBUG)) {
			DebugLog.debug(logTag, "onCustomActivityResult, requestCode = " + requestCode);
		}

		// Request code 9 finishes the activity directly, without the IxsaRix check.
		if (requestCode == 9) {
			super.finish();
		}

	}

	protected String extractActionName(Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return null;
		}
		// Keeps the text after the last dot. For example, "a.b.open_menu_2" gives "open_menu_2".
		// An action with no dot gives null.
		int index = action.lastIndexOf('.');
		return (index >= 0) ? action.substring(index + 1) : null;
	}

	protected void handlePendingAction() {
		if (pendingAction != null) {
			// An action containing "menu" opens a menu. Any other action selects a main item only
			// if a fragment is registered under that name. Either way the action is cleared, so it
			// runs at most once.
			if (pendingAction.contains("menu")) {
				openMenuForAction(pendingAction);
			} else {
				FragmentHolder fragmentTag = findFragmentByWho(pendingAction);
				if (fragmentTag != null) {
					selectMainItem(pendingAction);
				}
			}

			pendingAction = null;
		}
	}

	private boolean resetIxsaRixIfRegistered() {
		// Returns true only after deactivating, which tells finish() to keep the activity open.
		if (UserInfo.getBoolean(this, "user_registered") && IxsaRixManager.isIxsaRixEnabled(this)) {
			IxsaRixManager.setIxsaRixEnabled(false);
			IxsaRixManager.handleDeactivation(this);
			return true;
		}

		return false;
	}

	protected void setNavigatingBack(boolean navigatingBack) {
		this.navigatingBack = navigatingBack;
	}

	private void popLastFragment() {
		final FragmentManagerWrapper fmW = supportFragmentManagerWrapper();
		// Does nothing when the back stack is empty. Otherwise the main pane is reset before the
		// pop.
		if (fmW.getBackStackEntryCount() > 0) {
			setNavigatingBack(true);
			resetMainPane();

			fmW.popBackStackImmediateById(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private void notifyTaskFragment() {
		// Null until a Finishable attaches in the main task slot.
		if (taskFragment != null) {
			taskFragment.execute();
		}
	}

	private void openMenuForAction(String action) {
		if ((mainPane != null) && (mainPane.getFragmentManagerWrapper() != null)) {
			// The menu id is the text after the last underscore. For example, "open_menu_2" gives
			// "2", which is looked up as a tag inside the menu bar group fragment. If a pane,
			// fragment or type check fails, the method returns without doing anything.
			final String menuId = extractMenuId(action);
			final FragmentManagerWrapper paneFm = mainPane.getFragmentManagerWrapper();
			final FragmentHolder fragmentMenuBar = paneFm.findFragmentById(R.id.paneMenus);

			if ((menuId != null) && (fragmentMenuBar != null)
					&& (fragmentMenuBar.getWrapped() instanceof GroupFragment)) {
				GroupFragment menuBar = (GroupFragment) fragmentMenuBar.getWrapped();
				final FragmentHolder fragmentMenu = menuBar.findFragmentByTag(menuId);
				if ((fragmentMenu != null) && (fragmentMenu.getWrapped() instanceof MenuFragment)) {
					MenuFragment menu = (MenuFragment) fragmentMenu.getWrapped();
					menu.takeAction();
				}
			}
		}
	}

	private String extractMenuId(String action) {
		int index = action.lastIndexOf('_');
		return (index >= 0) ? action.substring(index + 1) : null;
	}
}
