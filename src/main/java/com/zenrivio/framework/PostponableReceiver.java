package com.zenrivio.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.debug.LeakTracer;

/**
 * A {@link BroadcastReceiver} that postpones broadcasts received before MFL
 * initialization is completed. <BR>
 * 
 * @see EventPostponer
 * @see FrameworkManager#waitUntilInitialized()
 */
public abstract class PostponableReceiver extends BroadcastReceiver {
    
    /**
     * Construct an object of PostponalbeReceiver instance
     */
    public PostponableReceiver() {
	    LeakTracer.track(this, "PostponalbeReceiver");
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onReceive(final Context context, final Intent received) {
		// Work moves to a background thread because postponeBroadcast may start a service and the
		// handler may be slow.
		BackgroundExecutors.submit(new Runnable() {
			@Override
			public void run() {
			    if(DebugLog.isLoggable("Thread_detect",Log.DEBUG)){
                    DebugLog.debug("Thread_detect", "PostponableReceiver  name="
                            + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
                }
				// The received intent is copied so that unwrapping below never changes the object
				// passed to onReceive.
				Intent intent = new Intent(received);
				// When postponing succeeds the broadcast comes back later through EventPostponer,
				// so nothing is delivered now.
				if (!EventPostponer.postponeBroadcast(context,
				        PostponableReceiver.this, intent)) {
				    
					try {
					    // A redelivered broadcast is unwrapped so the handler sees the original
					    // intent; if unwrapping fails, the copy is handed on as it is.
					    if (EventPostponer.hasPostponedIntent(intent)) {
                            intent = EventPostponer.getPostponedIntent(intent);
                            if(DebugLog.isLoggable("PostponalbeReceiver", Log.DEBUG)){
                                DebugLog.debug("PostponalbeReceiver", "Received postponed intent: " + (intent != null ? intent.toUri(0) : intent));
                            }
                    }
					} catch (Exception e) {
						DebugLog.warnThrowable("PostponalbeReceiver", "onReceive()", e);
					}
					onPostponedReceive(context, intent);
				}
			}
		});
	}

	/**
	 * A user-implementing method as the same with
	 * {@link BroadcastReceiver#onReceive(Context, Intent)}.
	 * 
	 * @param context context
	 * @param intent intent
	 */
    protected abstract void onPostponedReceive(Context context, Intent intent);
}
