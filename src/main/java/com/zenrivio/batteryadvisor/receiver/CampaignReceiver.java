package com.zenrivio.batteryadvisor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivio.batteryoptimizer.ga.GATracker;
import com.zenrivio.dynamicbranding.GPReferrerHandler;

/**
 * Passes a non-empty "referrer" extra from the broadcast on to campaign tracking and to
 * GPReferrerHandler; any missing piece (intent, extras, value) ends the call silently.
 */
public class CampaignReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		
		Bundle extras = intent.getExtras();
		if (extras == null)
			return;
		String arg = extras.getString("referrer");
		if (arg != null && !arg.isEmpty()) {
			GATracker.trackCampaign(context.getApplicationContext(), arg);
			// The referrer's campaign and branding go to the branding.referrer storage.
			context.startService(new Intent(context, GPReferrerHandler.class).putExtra("referrer", arg));
		}
	}
}
