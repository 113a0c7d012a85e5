package com.zenrivio.framework;

import android.util.Log;

import com.zenrivio.concurrent.BackgroundExecutors;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.fragment.toolkit.TaskFragment;

/**
 * Entity to wait for framework initialization's completion.
 */
public class FrameworkCheckTask extends TaskFragment {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() {
		// must put the blocking call in seperate thread to prevent UI-blocking
		BackgroundExecutors.submit(new Runnable() {
			@Override
			public void run() {
				if(DebugLog.isLoggable("Thread_detect",Log.DEBUG)){
                    DebugLog.debug("Thread_detect", "FrameworkCheckTask name="
                            + Thread.currentThread().getName() + ";id=" + Thread.currentThread().getId());
                }
				// blocking call
				FrameworkManager.getInstance(getActivity()).waitUntilInitialized();
				// finish task here
				finish();
			}
		});
	}

}
