package com.zenrivio.csp.internal.base.scheduler;

/** The outcome of a scheduled CSP task's run, which CspScheduler acts on. */
public enum ETaskStatus {
    TaskSucceeded,
    TaskFailed,
    NetworkError,
    TaskDBError,
    TaskRemove
}
