/*
 * Hands a script executor to every registered handler on a new thread for each dispatch. A lazily
 * created shared instance is offered, but the public constructor also allows separate dispatchers,
 * each with its own handler list.
 */
package com.elmetor.accessibility.script;

import java.util.Vector;

public final class ScriptEventDispatcher
{
    final Vector<ScriptEventHandler> listeners;
    static ScriptEventDispatcher instance;

    /**
     * Synchronized so that concurrent first calls create only one shared instance.
     */
    public static synchronized ScriptEventDispatcher getInstance()
    {
        if (instance == null)
        {
            instance = new ScriptEventDispatcher();
        }
        return instance;
    }

    public ScriptEventDispatcher()
    {
        listeners = new Vector<ScriptEventHandler>();
    }

    public void addListener(ScriptEventHandler listener)
    {
        listeners.add(listener);
    }

    // Notifies all listeners on a background thread; returns false when there is no listener.
    public synchronized boolean dispatch(final ScriptExecutor executor)
    {
        boolean status = false;
        if (listeners != null && listeners.size() != 0)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    // Iterating over a copy keeps handlers added during delivery from breaking the
                    // loop with a ConcurrentModificationException.
                    for (ScriptEventHandler listener: new Vector<ScriptEventHandler>(listeners))
                    {
                        listener.handleEvent(executor);
                    }
                }
            }.start();
            // True only means the thread was started, not that the handlers have finished.
            status = true;
        }
        return status;
    }
}
