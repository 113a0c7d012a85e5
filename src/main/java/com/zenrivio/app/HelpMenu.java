/*
 * Context-menu fragment that adds its option only when ConfigManager enables help. On selection it
 * records an analytics event and starts a help activity carrying the current help context. The
 * event differs for context "AA". The intent action depends on whether the configured online help
 * URL exactly matches one of three fixed URLs.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.reporting.ReportManager;
import com.zenrivio.resources.common.R;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * A menu which is responsible for presenting a help page that contains
 * documentation for the current screen.
 * 
 */
public class HelpMenu extends ContextMenuFragment {
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ConfigManager configMgr = ConfigManager.getInstance(getActivity());
		// When help is disabled the superclass is never called, so no menu item is added.
		if (configMgr.shouldShowHelpOption()) {
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean takeAction() {
		// Stays false when helpContext is null or when starting the activity throws, for example
		// when no activity matches the intent.
		boolean handled = false;
		if (helpContext != null) {
			if (helpContext.equalsIgnoreCase("AA")) {
				ReportManager.getInstance().trackEvent(
						"App Reputation",
						"Privacy Help button clicked",
						"Help Content launched for Privacy",
						0);
			}
			// "AA" is the privacy help context; every other context is tracked as help from the menu
			if(!helpContext.equalsIgnoreCase("AA"))
			{
				DebugLog.info("HelpMenu", "EasyTracker Added Help From Menu------>");
				ReportManager.getInstance().trackEvent(getString(R.string.ga_category_menu), 
						  getString(R.string.ga_action_help), 
						  getString(R.string.ga_label_help_selected), 0);
			}

			try {
				final Activity activity = getActivity();
				final ConfigManager config = ConfigManager.getInstance(activity);
				final String url = config.getOnlineHelpFile(); 
				// An exact match with any of the three fixed help URLs selects the first action,
				// and any other configured URL selects the second. A null URL throws here and is
				// caught below.
				Intent helpIntent = (url.equals("http://www.helpsite.example/mobile/mms/help/android/{0}/default.aspx") ||
						url.equals("http://www.nextqa.helpsite.example/mobile/mms/help/android/{0}/default.aspx") ||
						url.equals("http://www.liveqa.helpsite.example/mobile/mms/help/android/{0}/default.aspx")) ?
								IntentHelper.createPackageIntent(activity, "mcafee.intent.action.help") :
									IntentHelper.createPackageIntent(activity, "mcafee.intent.action.oldhelp");
				// REORDER_TO_FRONT brings an existing instance of the target activity forward
				// instead of stacking a new one.
				activity.startActivity(helpIntent.putExtra("HELP_CONTEXT",
						helpContext).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				handled = true;
			} catch (Exception e) {
				if (DebugLog.isLoggable("HelpMenu", Log.DEBUG)) {
					DebugLog.debugThrowable("HelpMenu", "onMenuItemSelected", e);
				}
			}
		}

		return handled;
	}
}
