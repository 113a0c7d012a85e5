package com.elmetor.accessibility.battery;

import java.util.Vector;

/**
 * Allows at most one registered callback; a second register throws until the first is
 * unregistered.
 */
public class CallbackRegistry {
    static Vector<Callback> callbacks = new Vector<Callback>(1);

    public static void register(Callback cb) throws Exception {
        if( callbacks.size() >= 1 ) throw new Exception("only one callback allowed");
        callbacks.add(cb);
    }
    public static void unregister(Callback cb){
        callbacks.remove(cb);
    }
    /**
     * Returns the live vector rather than a copy.
     */
    public static synchronized Vector<Callback> getCallbacks(){
        return callbacks;
    }
    public static interface Callback {
        void onFinished();
    }
}
