package com.zenrivio.monitor;

import android.os.FileObserver;
import android.util.Log;

import com.zenrivio.debug.Analyzer;
import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Provides notification for foreground/background/service process state changes. */
public final class OomAdjObserver extends FileObserver {

    /** Listens to OOM adjustment level changes. */
    public static interface AdjListener {

        /** Called when the target process's OOM adjustment changes to or from zero. */
        public void onAdjChanged();
    }

    private final String path;
    private final AdjListener listener;
    private boolean watching = false;
    private int adj;

    /**
     * Initializes the observer. When the OOM adjustment level changes to or
     * from zero, {@link AdjListener#onAdjChanged()} is called. Caller must call
     * {@link #beginWatching()} to begin listening to OOM adjustment changes and
     * {@link #endWatching()} to end listening.
     * 
     * @param pid
     *            The PID to monitor.
     * @param listener
     *            The listener that will handle the events.
     */
    public OomAdjObserver(int pid, AdjListener listener) {
        // Watches the proc file for completed writes and deletion of the file itself. The path is
        // rebuilt because super() must be the first statement.
        super(buildProcPath(pid), FileObserver.CLOSE_WRITE | FileObserver.DELETE_SELF);
        this.listener = listener;
        this.path = buildProcPath(pid);
    }

    /** Gets the current OOM adjustment level. */
    public int getAdj() {
        synchronized (this) {
            return adj;
        }
    }

    /** Begins watching the target process's OOM adjustment level changes. */
    public int beginWatching() {
        synchronized (this) {
            super.startWatching();
            watching = true;
            // Watching starts before the first read, so a write between the two calls is not
            // missed, though it may also be reported.
            adj = readOomAdj(path);
            return adj;
        }
    }

    /** Ends the watch. */
    public void endWatching() {
        synchronized (this) {
            super.stopWatching();
            watching = false;
        }
    }

    /**
     * Called every time /proc/<pid>/oom_adj is written or deleted.
     */
    @Override
    public void onEvent(int event, String path) {
        // The mask can include other bits, so only the two requested kinds are handled.
        if ((event & (CLOSE_WRITE | DELETE_SELF)) == 0)
            return;

        boolean adjChanged = false;
        long token = Analyzer.beginTrace("ForegroundStateMonitor.onEvent()");
        synchronized (this) {
            if (watching) {
                int oldAdj = adj;
                // DELETE_SELF means the process is gone, and MIN_VALUE marks it as unreadable.
                adj = ((event & DELETE_SELF) != 0) ? Integer.MIN_VALUE : readOomAdj(this.path);
                // Only transitions into or out of 0 count. For example, 0 to 6 notifies, but 6 to
                // 9 does not.
                adjChanged = (oldAdj != adj && (oldAdj == 0 || adj == 0));
            }
        }
        if (adjChanged) {
            // Called outside the lock, so a listener may call getAdj() without deadlock.
            listener.onAdjChanged();
        }
        Analyzer.endTrace("ForegroundStateMonitor.onEvent()", token);
    }

    /** Reads the given /proc/<pid>/oom_adj. Returns {@link Integer#MIN_VALUE} if the OOM adjustment level cannot be read. */
    private static final int readOomAdj(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return Integer.MIN_VALUE;
        }

        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] buf = new byte[16];
            int bytes = in.read(buf);
            // The stream is closed both here and in finally. The second close is harmless.
            in.close();
            if (0 >= bytes) {
                return Integer.MIN_VALUE;
            }

            // convert the raw bytes to int
            int start = 0;
            boolean negative = '-' == buf[0];
            if (negative) {
                ++start;
                if (1 == bytes) {
                    return Integer.MIN_VALUE;
                }
            }

            int result = 0;
            for (int i = start; i < bytes; ++i) {
                int digit = Character.digit(buf[i], 10);
                if (-1 == digit) {
                    break;
                }

                result *= 10;
                result += digit;
            }

            // No overflow check is made; 16 bytes can hold more digits than an int allows.
            return negative ? -result : result;

        } catch (Exception ex) {
            if (DebugLog.isLoggable("ForegroundStateMonitor", Log.DEBUG)) {
                DebugLog.debugThrowable("ForegroundStateMonitor", "getAdj(" + path + ")", ex);
            }
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }

        return Integer.MIN_VALUE;
    }

    /** Builds the path to the OOM adjustment file for given PID. */
    private static final String buildProcPath(int pid) {
        return "/proc/" + pid + "/oom_adj";
    }
}
