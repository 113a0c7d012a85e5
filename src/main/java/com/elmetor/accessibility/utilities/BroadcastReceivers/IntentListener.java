/*
 * Callback that IntentBroadcaster invokes on its handler thread for each matching intent.
 */
package com.elmetor.accessibility.utilities.BroadcastReceivers;

import android.content.Intent;

public interface IntentListener {
    public void onIntent(Intent intent);
}
