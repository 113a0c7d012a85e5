/*
 * Returns a random UUID kept in the uninstall-feedback storage, creating and saving one when the
 * stored value is empty, so later calls return the same value.
 */
package com.zenrivio.uninstall;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class UnInstallUuid {
	public static String getUuid(Context context) {
		String uuid = UnInstallFeedbackStorageAgent.getString(context, "mfe.uninstall.feedback", "uuid", "");
		if (TextUtils.isEmpty(uuid)) {
			uuid = String.valueOf(UUID.randomUUID());
			UnInstallFeedbackStorageAgent.putString(context, "mfe.uninstall.feedback", "uuid", uuid);
		}
		return uuid;
	}
}
