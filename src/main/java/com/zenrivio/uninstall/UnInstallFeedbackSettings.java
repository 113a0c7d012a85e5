/*
 * Preference storage named "mfe.uninstall.feedback". On an upgrade it deletes the install_utc,
 * interval, start_time and url keys. Unless the old version is 0, it also stops the uninstall
 * observer, which writes enable_status false.
 */
package com.zenrivio.uninstall;

import android.content.Context;
import android.util.Log;

import com.zenrivio.config.SharedPrefsStorage;
import com.zenrivio.config.Storage;
import com.zenrivio.debug.DebugLog;

public class UnInstallFeedbackSettings extends SharedPrefsStorage {

	private Context mContext = null;
	
    public UnInstallFeedbackSettings(Context context) {
        super(context, "mfe.uninstall.feedback");

        mContext = context;
    }
	
    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
    	Storage.StorageEditor editor = null;
    	editor = edit();
    	editor.remove("install_utc");
    	editor.remove("interval");
    	editor.remove("start_time");
    	editor.remove("url");
    	editor.commit();
		
    	// With an old version of 0 the stop is skipped, so enable_status keeps its value.
    	if (oldVersion != 0) {
	    	if (DebugLog.isLoggable("UnInstallFeedbackSettings", Log.DEBUG)) {
	    		DebugLog.debug("UnInstallFeedbackSettings", "oldVersion = " + oldVersion + "  newVersion = " + newVersion);
	    	}
	    	UnInstallUtils.stopObserver(mContext);
    	}
        super.onUpgrade(oldVersion, newVersion);
    }

}
