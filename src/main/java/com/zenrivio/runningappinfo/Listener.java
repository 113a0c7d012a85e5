package com.zenrivio.runningappinfo;

import java.util.Vector;

/**
 * Told the process list each time the reader thread has read it.
 */
public interface Listener {
    void onProcessListRead(Vector<ProcessInfo> processes);
}
