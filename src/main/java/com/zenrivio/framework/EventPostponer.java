/*
 * Holds broadcasts that reach a PostponableReceiver before FrameworkManager finishes initializing,
 * and replays them afterwards. postponeBroadcast wraps the received intent, with the receiver's
 * ComponentName, into a service intent. onHandleIntent blocks until initialization completes, then
 * broadcasts that wrapper straight to the receiver, which unwraps the original through
 * getPostponedIntent. initialize calls startDispatch once the state is initialized.
 */
package com.zenrivio.framework;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

/**
 * Entity that can dispatch broadcast being receivered before MFL had been initialized. <BR>
 * You should NEVER REFER to this class.<BR>
 */
public final class EventPostponer extends IntentService {
    static final boolean postponeBroadcast(Context context, BroadcastReceiver receiver, Intent intent) {
        boolean bRes = false;
        // Returns false once initialized, or if starting the service throws, so the caller handles
        // the intent at once.
        if (!FrameworkManager.getInstance(context).isInitialized()) {
            try {
                Intent i = new Intent(context, EventPostponer.class);
                i.putExtra("mfe.postpone.comp", new ComponentName(context, receiver
                        .getClass()));
                // If the intent is already a wrapper, its inner intent is stored instead, so a
                // broadcast postponed a second time does not nest one wrapper inside another.
                if (!EventPostponer.hasPostponedIntent(intent)) 
                    i.putExtra("mfe.postpone.intent", intent);
                else
                    i.putExtra("mfe.postpone.intent", EventPostponer.getPostponedIntent(intent));

                context.startService(i);
                bRes = true;
            } catch (Exception e) {
                if (DebugLog.isLoggable("EventPostponer", Log.WARN)) {
                    DebugLog.warnThrowable("EventPostponer", "postponeBroadcast(" 
                            + receiver + ", " + (intent != null ? intent.toUri(0) : intent)
                            + ")", e);
                }
            }
        }
        return bRes;
    }

    static final boolean hasPostponedIntent(Intent intent) {
        return intent.hasExtra("mfe.postpone.intent");
    }

    static final Intent getPostponedIntent(Intent intent) {
        return (Intent) intent.getParcelableExtra("mfe.postpone.intent");
    }

    static final void startDispatch(Context context) {
        Intent i = new Intent(context, EventPostponer.class);
        context.startService(i);
    }

    public EventPostponer() {
        super("EventPostponer");
        // If the process dies before onHandleIntent returns, the system redelivers the intent, so
        // a postponed broadcast is not dropped.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its single worker thread, one intent at a time, so blocking
        // here delays later intents but not the main thread.
        FrameworkManager.getInstance(this).waitUntilInitialized();
		try {
		    if(DebugLog.isLoggable("EventPostponer", Log.DEBUG)){
		        DebugLog.debug("EventPostponer", "Dispatching " + (intent != null ? intent.toUri(0) : intent));
		    }
			if (intent.hasExtra("mfe.postpone.comp")) {
				// Aims the broadcast explicitly at the receiver class that postponed it, and the
				// original intent travels inside as an extra.
				intent.setComponent((ComponentName) intent.getParcelableExtra("mfe.postpone.comp"));
				sendBroadcast(intent);
			} else {
			    sendBroadcast(intent);
			}
		} catch (Exception e) {
			DebugLog.warnThrowable("EventPostponer", "onHandleIntent()", e);
		}
    }

}
