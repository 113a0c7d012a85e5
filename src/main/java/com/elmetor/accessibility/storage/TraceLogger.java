package com.elmetor.accessibility.storage;

import android.content.Context;
import android.util.Log;

import com.elmetor.accessibility.vesioncontrol.ConnectionImpl.AccessibilityEventReceiverManager;
import com.elmetor.accessibility.vesioncontrol.controller.ServiceCallback;
import com.zenrivio.debug.DebugLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Singleton that appends accessibility events to a text file while registered as a service
 * listener.
 */
public final class TraceLogger implements ServiceCallback {
    public static TraceLogger instance = new TraceLogger();
    BufferedWriter writer;
    Object lock = new Object();
    private Context context;
    File logFile;
    public boolean isLogging() {
        return writer != null;
    }
    private TraceLogger() {
    }

    public void startLogging(Context ctx) {
        synchronized ( lock ) {

            DebugLog.debug("AccessibilityTrace", "startLogging");

            // The application context is kept so the logger does not hold on to an activity.
            this.context = ctx.getApplicationContext();
            AccessibilityEventReceiverManager.getInstance().addListener(this);
            if(this.writer==null) {
                try {
                    this.writer = new BufferedWriter(new FileWriter(new File(context.getFilesDir(), "accessibility.txt"), true));
                } catch (IOException e) {
                    DebugLog.errorThrowable("AccessibilityTrace", "Exception ", e);
                }
            }
        }
    }

    public void addTrace(String acc) {
     synchronized ( lock ) {
            if (this.writer != null) {
                DebugLog.debug("AccessibilityTrace", "addTraces");
                try {

                    this.writer.append(acc);
                    this.writer.newLine();
                    this.writer.flush();
                    // The writer is closed after every trace, so later appends on the same writer
                    // throw IOException and are only logged.
                    this.writer.close();

                } catch (IOException e) {
                    DebugLog.errorThrowable("AccessibilityTrace", "Exception ", e);
                }
            } else {
                if (DebugLog.isLoggable("AccessibilityTrace", Log.DEBUG)) {
                    DebugLog.debug("AccessibilityTrace", "addTraces(),mLogBuffer is null");
                }
            }
        }
    }


    public void flush() {
    }

    public void stopLogging() {
        DebugLog.debug("AccessibilityTrace", "stopLogging");
        AccessibilityEventReceiverManager.getInstance().removeListener(this);
        // Clearing the writer makes isLogging false and turns later addTrace calls into no-ops.
        this.writer=null;

    }
    public void deleteLog()
    {
        DebugLog.debug("AccessibilityTrace", "delete");
        // The context is only set by startLogging, so this must be called after it.
        if(logFile==null)
            logFile = new File(context.getFilesDir(), "accessibility.txt");
        if(logFile!=null)
            logFile.delete();
    }


    @Override
    public void notifyMessage(String msg) {
        addTrace(msg);
    }

    @Override
    public void notifyState(int state) {
        addTrace("key pressed "+state);
    }

    @Override
    public void onComplete() {
        addTrace("onAccessibilityServiceConnected ");
    }

    @Override
    public void notifyProgress(int val) {
        addTrace("onGestureReceived "+val);
    }
}
