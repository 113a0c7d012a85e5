package com.zenrivio.cleaner.memory;

import android.app.ActivityManager;
import android.content.Context;

/**
 * An abstract class from which the process rule 
 * implementations are derived. They are used to
 * define if a process should be killed when
 * cleaning process.
 *
 */
public abstract class ProcessRule {

    /**
     * Return whether a process is killable.
     *
     * @param context The Context of application.
     * @param pInfo info on a specific process
     *
     * @return returns true if it is safe to stop the process
     *         else returns false
     */
    public abstract boolean shouldKill(Context context, ActivityManager.RunningAppProcessInfo pInfo);
}
