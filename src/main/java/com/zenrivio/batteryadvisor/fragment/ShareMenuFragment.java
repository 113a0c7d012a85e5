/*
 * Adds a share item to the options menu and shows or hides it according to a share preference.
 * onInitialize sets the item's order and id, and onPrepareOptionsMenu finds the item by that id
 * and applies its visibility. onMenuItemSelected records an analytics event, opens a share popup
 * filled with the product name, and then sends share and screen-view events.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.batteryoptimizer.ga.AnalyticsEvent;
import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.data.manager.fragments.AppInfoHelper;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.share.manager.ShareUtils;
import com.zenrivio.share.manager.SharePrefs;

import java.util.HashMap;
import java.util.Map;

public class ShareMenuFragment extends MenuFragment {

	private MenuItem shareMenuItem = null;

	/**
	 * The integer resource menu_share serves as both the item's position and its id, so
	 * onPrepareOptionsMenu finds the item by that same number.
	 */
	@Override
	protected void onInitialize(Context context) {
		super.onInitialize(context);
		menuOrder = context.getResources().getInteger(R.integer.menu_share);
		menuItemId = menuOrder;
	}

	/**
	 * The item is cached each time the menu is prepared, and then shown or hidden from the share
	 * preference.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		shareMenuItem = menu.findItem(menuItemId);
		updateShareMenuVisibility();
	}

	/**
	 * When the fragment has no activity, this returns false without tracking or showing anything.
	 * Otherwise the product name from ProductInfo fills the popup strings, and the share-app event
	 * carries the app label, version code and package name.
	 */
	@Override
	public boolean onMenuItemSelected() {

		boolean result = false;
		Context context = getActivity();
		if (context != null) {

			trackShareEvent(context);
			String productName = ProductInfo.getString(context, "product_name");
			ShareUtils.showSharePopup(context, context.getString(R.string.share_dialog_title),
					context.getString(R.string.bo_share_dialog_summary, productName),
					context.getString(R.string.share_dialog_tip, productName),
					context.getString(R.string.share_dialog_content, productName),
					context.getString(R.string.general_share_sl),
					context.getString(R.string.general_share_body, productName), "In-App-Share-Menu");
			String packageName = context.getPackageName();
			String applicationName = AppInfoHelper.getAppLabel(
					context.getApplicationContext(), packageName);
			String applicationVersion = String.valueOf(AppInfoHelper.getVersionCode(
					context.getApplicationContext(), packageName));
			AnalyticsEvents.sendShareAppEvent(context.getApplicationContext(),
					applicationName, applicationVersion, packageName);
			AnalyticsEvents.sendScreenViewEvent(context.getApplicationContext(),
					22, (String) null, (String) null);
			result = true;

		}
		return result;
	}

	private void updateShareMenuVisibility() {

		// Nothing happens until onPrepareOptionsMenu has found the item. The item is hidden only
		// when SharePrefs stores false under "enabled"; a missing value counts as true.
		if (null != shareMenuItem) {
			Context context = getActivity();
			if ((null != context) && (null != shareMenuItem)) {
				if (SharePrefs.getBoolean(context,
						"enabled",
						true)) {
					shareMenuItem.setVisible(true);

				} else {
					shareMenuItem.setVisible(false);
				}
			}
		}
	}

	/**
	 * Builds a user-initiated analytics event from string resources and sends it through GATracker
	 * before the popup opens.
	 */
	void trackShareEvent(Context context) {
		AnalyticsEvent event = new AnalyticsEvent();
		Map<String, String> extendedParams = new HashMap<String, String>();
		event.setEvent(context.getResources().getString(
				R.string.ga_unique_id_menu_quick_boost));
		event.setAction(context.getResources().getString(
				R.string.ga_action_menu_shareapp));
		event.setFeature(context.getResources().getString(
				R.string.ga_feature_general));
		event.setScreen(context.getResources().getString(R.string.ga_screen_main));
		event.setCategory(context.getResources().getString(
				R.string.ga_category_home));
		event.setInteractive(true);
		event.setUserInitiated(true);
		event.setDesired(true);

		GATracker.track(context, event);
    }
}
