package com.zenrivio.runningappinfo;

import java.util.Vector;

/**
 * The reader's background thread. It sleeps on the reader's lock while the reader is not active;
 * while active it reads the ps process list and hands it to the reader's listeners, once every
 * few seconds.
 */
class ProcessListThread extends Thread {

    private static final long READ_INTERVAL_MS = 5000;

    private final RunningProcessReader reader;

    ProcessListThread(RunningProcessReader reader, String name) {
        super(name);
        this.reader = reader;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (reader.lock) {
                    while (!reader.active) {
                        reader.lock.wait();
                    }
                }
                Vector<ProcessInfo> processes = reader.parsePsProcesses();
                for (Listener listener : new Vector<Listener>(reader.listeners)) {
                    listener.onProcessListRead(processes);
                }
                Thread.sleep(READ_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // the thread ends
        }
    }
}
