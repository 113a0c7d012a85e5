package com.zenrivio.cleaner.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.zenrivio.debug.DebugLog;

/**
 * SystemProcessRule is a rule which used to tell whether a process
 * shouldn't be killed. Processes running with the uid 1000 or 1001
 * are treated as system processes and are kept alive.
 */
public class SystemProcessRule extends ProcessRule {

    /**
     * Check if a ProcessInfo should be killed when killing process,
     * based on its uid, see the reference to this class's description.
     *
     * @param context   the context of app.
     * @param ra        ProcessInfo data collected during Clean. 
     *
     * @return false if the process's uid is 1000 or 1001, where
     *               we should keep it alive, else true.
     */
    @Override
    public boolean shouldKill(Context context, ActivityManager.RunningAppProcessInfo ra) {
        boolean result = true;
        // Only these two uids are treated as system here; every other uid passes this rule.
        if (ra.uid == 1001 || ra.uid == 1000) {
            result = false;
        }

        if (DebugLog.isLoggable("SystemProcRule", Log.DEBUG)) {
            DebugLog.debug("SystemProcRule", "uid " + ra.uid + " shouldKill: " + result);
        }

        return result;
    }
}
