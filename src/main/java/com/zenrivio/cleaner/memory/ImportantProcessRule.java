package com.zenrivio.cleaner.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

/**
 * ImportantProcessRule is a rule which used to tell whether a process
 * shouldn't be killed, based on the importance value of the process.
 * Only processes whose importance value is 300 or higher may be killed.
 */
public class ImportantProcessRule extends ProcessRule{
    /**
     * Lower importance values mean more important processes; those below this limit are kept.
     */
    private int minImportance = 300;

    /**
     * Check if a ProcessInfo should be killed when killing process,
     * based on its importance, see the reference to the class main 
     * description.
     *
     * @param context   the context of app.
     * @param ra        ProcessInfo data collected during Clean. 
     *
     * @return true if the process's importance value is at least 300,
     *               else false so that we keep it alive.
     */
    @Override
    public boolean shouldKill(Context context, ActivityManager.RunningAppProcessInfo ra) {
        // A process at exactly 300 counts as killable.
        boolean result = ra.importance >= minImportance;
        if (DebugLog.isLoggable("ImportantProcRule", Log.DEBUG)) {
            DebugLog.debug("ImportantProcRule", "importance " + ra.importance
                + " shouldKill: " + result);
        }
        return result;
    }

}
