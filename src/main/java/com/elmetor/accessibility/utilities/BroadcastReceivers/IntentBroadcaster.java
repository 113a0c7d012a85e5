package com.elmetor.accessibility.utilities.BroadcastReceivers;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.elmetor.accessibility.AccessibilityLogger;
import com.zenrivio.debug.DebugLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Delivers intents to listeners grouped by action, on one dedicated handler thread so receivers
 * return quickly.
 */
public class IntentBroadcaster {

    private  static  IntentBroadcaster instance =new IntentBroadcaster();
    Map<String,Vector<IntentListener>> listeners = Collections.synchronizedMap(new HashMap<String,Vector<IntentListener>>());
    Object lock = new Object();
    HandlerThread thread;
    Handler handler;

    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Holding the lock keeps the listener list from changing during delivery; a listener
            // that registers or unregisters from onIntent runs on the same thread and takes the
            // lock again, since it is reentrant.
            synchronized (lock) {
                Vector<IntentListener> registered = listeners.get(((Intent)message.obj).getAction());
                Vector<IntentListener> lstForwardListener = registered == null ? null : new Vector<IntentListener>(registered);
                IntentListener mforwardListener;

                if(lstForwardListener !=null)
                    for(int i=0; i< lstForwardListener.size(); i++)
                    {

                        mforwardListener = lstForwardListener.get(i);
                        mforwardListener.onIntent((Intent)message.obj);

                    }
            }
            // Returning false lets the handler's own handleMessage run as well.
            return false;
        }
    };
    private IntentBroadcaster() {
        thread = new HandlerThread("BroadCast broadcaster ");
        thread.start();
        handler = new Handler(thread.getLooper(), callback);
    }

    public static IntentBroadcaster getInstance()
    {
        return IntentBroadcaster.instance;
    }

    public void addListener(String topic,IntentListener listener)
    {
        synchronized (lock) {

            Vector<IntentListener> lst = listeners.get(topic);
            if (lst==null)
                lst = new Vector<IntentListener>();

            // Duplicate registrations for the same topic are ignored.
            if (!lst.contains(listener))
                lst.add(listener);

            DebugLog.debug("BroadCastReceiverManager", "registerBroadCastReceiverListener " + lst.size());
            listeners.put(topic, lst);
        }

    }

    public void removeListener(String topic,IntentListener listener)
    {
        synchronized (lock) {

            Vector<IntentListener> lst = listeners.get(topic);
            if (listener!=null) {

                // Throws NullPointerException if nothing was ever registered for the topic.
                lst.remove(listener);

                DebugLog.debug("BroadCastReceiverManager", "deRegisterBroadCastReceiverListener " + lst.size());
                listeners.put(topic, lst);
            }
        }
    }

    public void dispatch(Intent intent) {
        // Messages are queued, so listeners run later on the handler thread, not in the caller's
        // context.
        if (handler != null) {

            Message message = new Message();
            message.obj = intent;
            AccessibilityLogger.log("BroadCastReceiverManager", "abc notifyBrodcastReceived " + intent.getDataString());
            handler.sendMessage(message);
        }
    }
}
