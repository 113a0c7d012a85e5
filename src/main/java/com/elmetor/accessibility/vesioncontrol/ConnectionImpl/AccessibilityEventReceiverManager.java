package com.elmetor.accessibility.vesioncontrol.ConnectionImpl;

import android.os.Message;
import android.util.Log;

import com.elmetor.accessibility.vesioncontrol.controller.ServiceCallback;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class AccessibilityEventReceiverManager {


  public enum API_TYPE {
    accessibility_event,
    service_connected,
    guesture,
    key_press
  }

  private static final AccessibilityEventReceiverManager instance;

  static {
    instance = new AccessibilityEventReceiverManager();
  }


  private final Vector<ServiceCallback> listeners = new Vector<ServiceCallback>();
  private final Object lock = new Object();
  private final Queue<Message> messageQueue = new LinkedList<Message>();

  private final Thread dispatchThread = new Thread() {
    public void run() {
      while (true) {
        try {
          synchronized (lock) {
            if (messageQueue.isEmpty()) {
              lock.wait();
            }
          }
        } catch (InterruptedException e) {
        } catch (Exception e) {
          continue;
        }
        try {
          while (!messageQueue.isEmpty()) {
            synchronized (lock) {
              Message message = messageQueue.poll();
              dispatch(message);
            }
          }
        } catch (Exception e) {
        }
      }
    }
  };

  private AccessibilityEventReceiverManager() {
    dispatchThread.start();
  }

  public static AccessibilityEventReceiverManager getInstance() {
    return instance;
  }

  public void addListener(ServiceCallback listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(ServiceCallback listener) {
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  public void postEvent(API_TYPE event, Object value) {
    if (messageQueue != null) {
      Message message = new Message();
      message.obj = value;
      message.what = event.ordinal();
      synchronized (lock) {
        messageQueue.add(message);
        lock.notify();
      }
    }
  }

  private void dispatch(Message message) {
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        try {
          if (message.what == API_TYPE.accessibility_event.ordinal()) {
            listeners.get(i).notifyMessage((String) message.obj);
          } else if (message.what == API_TYPE.guesture.ordinal()) {
            listeners.get(i).notifyProgress((Integer) message.obj);
          } else if (message.what == API_TYPE.service_connected.ordinal()) {
            listeners.get(i).onComplete();
          } else if (message.what == API_TYPE.key_press.ordinal()) {
            listeners.get(i).notifyState((Integer) message.obj);
          }
        } catch (Exception e) {
          Log.w("AccessibilityEventRecv", "Listener failed to handle message " + message.what, e);
        }
      }
    }

  }

}
