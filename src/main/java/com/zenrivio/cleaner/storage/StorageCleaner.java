/*
 * Hands scan and clean tasks to a single TaskDispatcher and registers state listeners with it.
 * Null tasks are refused with false; otherwise the dispatcher's result is returned.
 */
package com.zenrivio.cleaner.storage;

public final class StorageCleaner
{
	/**
	 * Receives a dispatched task together with a TaskState value, either START or FINISH.
	 */
	public interface CleanListener
	{
		void onTaskState(ScanExecutable task, TaskState state);
	}
    
    public enum TaskState
    {
        START,
        FINISH
    }
	
    private TaskDispatcher core = new TaskDispatcher();
    
    public boolean addFilter(ScanTask task)
    {
        if(task == null)
            return false;
        
        return core.submitTask(task);
    }
    
    public boolean addCleanTask(CleanTask task)
    {
        if(task == null)
            return false;
        
        return core.submitTask(task);
    }
    
    public boolean addListener(CleanListener listener)
    {
        return core.addListener(listener);
    }
}
