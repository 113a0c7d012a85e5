package com.ixsarix.commandqueue;

import android.content.Context;
import android.util.Log;

import com.zenrivio.commandService.NetworkManager;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.wsstorage.StateManager;

import java.util.Vector;

/**
 * Process-wide singleton that owns the network manager and the state storage handle.
 */
public class CommandQueue {
    private static String tag = "CommandQueue";
    private static CommandQueue instance = null;
    private NetworkManager commandService;
    private StateManager storage;
    private Context appContext;
    
    private CommandQueue(Context context) {
        commandService = new NetworkManager(context, new FlagHolder());
        storage = StateManager.getInstance(context);
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their context argument.
     */
    public static synchronized CommandQueue getInstance(Context context) {
        if (instance == null)
        {
            instance = new CommandQueue(context);
        }
        return instance;
        
    }

    /**
     * Removes the given name from the stored buddy list and logs how many remain; nothing is
     * added.
     */
    public void enqueue(String item) {
		storage.removeBuddy(item); 
		Vector items = storage.getBuddyNames();
        if (DebugLog.isLoggable(tag, Log.DEBUG)) {
            DebugLog.debug(tag, "Queue size = " + items.size());
        }
    }
}
