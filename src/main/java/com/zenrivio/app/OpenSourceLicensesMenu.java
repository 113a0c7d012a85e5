/*
 * Menu entry that opens the open-source licenses page with an ACTION_VIEW intent. The URL comes
 * from a format read from the global.misc storage, filled with the package name and the product
 * version name.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.settings.ProductInfo;

import java.util.Locale;

public class OpenSourceLicensesMenu extends MenuFragment {

	@Override
	public boolean takeAction() {
		Activity activity = getActivity();
		if (activity != null) {
			String oslUrlFormat = getOslUrl(activity);
			// The package name and version name fill the format's placeholders in order, formatted
			// with Locale.US.
			String url = String.format(Locale.US, oslUrlFormat, activity.getPackageName(), ProductInfo.getString(activity, "product_verName"));
			Intent oslIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				activity.startActivity(oslIntent);
			} catch (Exception e) {
				DebugLog.warnThrowable("OpenSourceLicensesMenu", "takeAction()", e);
			}
		}

		// Returns true even when there is no activity or starting one fails; such failures are
		// only logged.
		return true;
	}

	/**
	 * Falls back to the built-in default format when creating the storage, the cast or the lookup
	 * throws. A missing osl_url key gets the same default through getString.
	 */
	private static final String getOslUrl(Context context) {
		final String defUrl = "http://www.helpsite.example/mobile/licenselist/license.aspx?pkgname=%1s&version=%2s";

		String oslUrl = defUrl;
		try {
			StorageManagerDelegate storageMangerD = new StorageManagerDelegate(context);
			Storage osl_config = (Storage) storageMangerD.getStorage("global.misc");
			oslUrl = osl_config.getString("osl_url", defUrl);
		} catch (Exception e) {
			DebugLog.warnThrowable("OpenSourceLicensesMenu", "getOslUrl()", e);
		}

		return oslUrl;
	}

}
