/*
 * Registers the SDK's periodic tasks with CspScheduler and starts or stops that scheduler.
 * CspManager.start calls initialize once static app data has loaded, and CspManager.shutdown calls
 * cancelTasks; scheduling and cancelling both target CspScheduledTaskManager through an Intent.
 */
package com.zenrivio.csp.internal.base;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.instrumentation.InstrumentationUploadTask;
import com.zenrivio.csp.internal.base.enrollment.EnrollmentTask;
import com.zenrivio.csp.internal.base.enrollment.upload.EnrollmentDataUploadTask;
import com.zenrivio.csp.internal.base.policy.PolicyRefreshTask;
import com.zenrivio.csp.internal.base.reportevent.DaUploadTask;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.internal.base.scheduler.CspScheduler;
import com.zenrivio.csp.internal.constants.DefaultSettings;

public class CspInitializer {

    private static CspInitializer instance = null;
    /**
     * Static and set by the first getInstance call only, so every method works on the context
     * given then.
     */
    private static Context appContext;

    private CspInitializer(Context context) {
        this.appContext = context;
    }


    public static CspInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized(CspInitializer.class) {
                if (instance == null) {
                    instance = new CspInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Always returns true; the instrumentation upload task is added only when
     * DefaultSettings.debugEnabled is set, and registerServerTaskTypes runs after all tasks are
     * added.
     */
    public boolean initialize() {
        CspScheduler scheduler = CspScheduler.getInstance(appContext);
        scheduler.addTask(new DaUploadTask(appContext));
        scheduler.addTask(new EnrollmentTask(appContext));
        scheduler.addTask(new EnrollmentDataUploadTask(appContext));
        scheduler.addTask(new PolicyRefreshTask(appContext));

        if(DefaultSettings.debugEnabled) {
            scheduler.addTask(new InstrumentationUploadTask(appContext));
        }
        scheduler.registerServerTaskTypes();
        return true;
    }

    public void scheduleTasks() {
        // cancelTasks builds an equivalent Intent, so the stop request targets the same component
        // this start uses.
        Intent scheduledIntent = new Intent(appContext, CspScheduledTaskManager.class);
        CspScheduler scheduler = CspScheduler.getInstance(appContext);
        scheduler.startScheduler(appContext, scheduledIntent);

    }


    public void cancelTasks() {
        Intent scheduledIntent = new Intent(appContext, CspScheduledTaskManager.class);
        CspScheduler scheduler = CspScheduler.getInstance(appContext);
        scheduler.stopScheduler(appContext, scheduledIntent);
    }

}
