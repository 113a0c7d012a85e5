/*
 * Hands each postponed broadcast intent to the framework delegate registered under "mfe.schedule",
 * but only when that delegate is a ScheduleManagerImpl.
 */
package com.zenrivio.schedule;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.framework.FrameworkDelegate;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.framework.PostponableReceiver;

public class ScheduleEventReceiver extends PostponableReceiver {

    @Override
    protected void onPostponedReceive(Context context, Intent intent) {
        FrameworkDelegate delegate = FrameworkManager.getInstance(context)
                .findDelegate("mfe.schedule");
        // With no delegate, or a delegate of another type, the intent is dropped without any log.
        if (delegate != null && delegate instanceof ScheduleManagerImpl) {
            ((ScheduleManagerImpl) delegate).onEvent(intent);
        }
    }

}
