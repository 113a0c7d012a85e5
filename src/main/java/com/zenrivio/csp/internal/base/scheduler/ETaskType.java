/*
 * Lists the scheduler's task kinds, each with a fixed name that toString returns; the scheduler
 * finds a queued task of the same kind by that name through matchesName when adding or removing
 * tasks.
 */
package com.zenrivio.csp.internal.base.scheduler;

/**
 * Task type enum
 *
 */

public enum ETaskType {

    DA_UPLOAD_TASK("DAUploadTask"),
    INSTRUMENTATION_TASK("InstrumentationTask"),
    ENROLLMENT_TASK("EnrollmentTask"),
    ENROLLMENT_DATA_UPLOAD_TASK("EnrollmentDataUploadTask"),
    POLICY_REFERSH_TASK("PolicyRefreshTask"),
    CHANNEL_TASK("ChannelTask"),
    MESSAGE_FLUSH_TASK("MessageFlushTask"),
    MESSAGE_ACK_TASK("MessageAckTask"),
    PENDING_COMMANDS_TASK("PendingCommandsTask"),
    GENERIC_CACHE_CALLBACK_TASK("GenericCacheCallBack");


    String taskName;

    ETaskType(String s) { taskName = s; }

    /**
     * A null name never matches; otherwise the comparison is exact and case-sensitive.
     */
    public boolean matchesName(String otherName) {
        if (otherName == null) {
            return false;
        }
        return (taskName.equals(otherName));
    }

    public String toString() { return taskName; }
}
