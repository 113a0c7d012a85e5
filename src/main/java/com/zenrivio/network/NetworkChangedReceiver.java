/*
 * Passes a postponed connectivity broadcast to the framework delegate keyed "mfe.network", but
 * only when that delegate is a NetworkManagerImpl; otherwise the broadcast is dropped.
 */
package com.zenrivio.network;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.framework.FrameworkDelegate;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.framework.PostponableReceiver;

public class NetworkChangedReceiver extends PostponableReceiver {

	@Override
	protected void onPostponedReceive(Context context, Intent intent) {
		FrameworkDelegate delegate = FrameworkManager.getInstance(context).findDelegate("mfe.network");
		if(null != delegate && delegate instanceof NetworkManagerImpl) {
			((NetworkManagerImpl) delegate).onNetworkChanged(intent);
		}
	}
}
