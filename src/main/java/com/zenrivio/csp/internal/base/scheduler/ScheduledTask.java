package com.zenrivio.csp.internal.base.scheduler;

import com.zenrivio.csp.internal.base.errorexception.CspErrorException;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ScheduledTask {
    
	/**
	 * Task type
	 */
    protected ETaskType taskType;
    
    /**
	 * Retry count
	 */
    protected int retryCount = 0;
    
    /**
	 * Execution count
	 */
    protected int executionCount = 0;
    
    /**
	 * Error info object instance
	 */
    protected CspErrorException errorInfo;
    
    /**
	 * Attempt count
	 */
    protected int attemptCount = 0;
    
    /**
	 * Next run time
	 */
    long nextRunTime = -1;

    /**
     *  Lock object
     */
    static ReentrantLock lock = new ReentrantLock(true);
    
    /**
     * Returns the status of task after its execution
     * 
     * @return status
     */
    public abstract ETaskStatus getStatus();
    
    /**
     * Sets the next run task time
     * 
     * @param time
     */
    public void setNextRunTime(long time) {
        try {
            lock.lock();
            nextRunTime = time;
        }
        finally {
            lock.unlock();
        }
        
    }
    
    /**
     * Returns next run task time
     * 
     * @return time
     */
    public long getNextRunTime() { return nextRunTime; }
    
    /**
     * Returns task type
     * 
     * @return ETaskType
     */
    public ETaskType getTaskType() { return taskType; }
    
    /**
     * Returns execution frequency
     * 
     * @return frequency
     */
    public abstract long getFrequency();
    
    /**
     * Returns task name
     * 
     * @return task name
     */
    public abstract  String getName();

    /**
     * Returns retry count
     * 
     * @return retryCount
     */
    public int getRetryCount() { return retryCount; }
    
    /**
     * Sets retry count
     * 
     * @param retryCount
     */
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    
    /**
     * Returns error info
     * 
     * @return error info
     */
    public CspErrorException getErrorInfo() {
    	return errorInfo;
    }

    /**
     * Sets error info
     *
     * @param errorInfo
     *            error info
     *
     */
    public void setErrorInfo(CspErrorException errorInfo) {
    	this.errorInfo = errorInfo;
    }
    
    /**
     * Returns isRandomized flag
     * 
     * @return isRandomized flag
     */
    public boolean isRandomized() {
        return true;
    }
    
    /**
     * Returns supportsBackoff flag
     * 
     * @return supportsBackoff flag
     */
    public boolean supportsBackoff() {
        return true;
    }

    /**
     * Increment backoff if supports
     * 
     * @return execution count
     */
    public int incrementBackoff() {
        if (supportsBackoff()) {
            return ++executionCount;
        }
        return 1;
    }

    /**
     * Decrement backoff if supports
     * 
     * @return execution count
     */
    public int decrementBackoff() {
        if (supportsBackoff() && executionCount > 0) {
           return --executionCount;
        }
        return 0;
    }
}
