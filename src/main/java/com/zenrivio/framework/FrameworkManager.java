package com.zenrivio.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.concurrent.ItemCollection;
import com.zenrivio.concurrent.UniqueItemList;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.inflater.GroupInflater;
import com.zenrivio.inflater.Inflatable;
import com.zenrivio.inflater.XmlInflater;
import com.zenrivio.inflater.NoOpInflateListener;
import com.zenrivio.support.reflect.ContextInstaller;
import com.zenrivio.support.reflect.ReflectUtil;
import com.zenrivio.utils.SyncChangeObservable;
import com.zenrivio.utils.VoidCallback;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Framework - the container of delegates, this is the actual actuator of
 * delegates
 */
public final class FrameworkManager implements Inflatable,
        XmlInflater.ItemFactory<Inflatable>, XmlInflater.InflateListener<Inflatable> {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built manager.
     */
    private static volatile FrameworkManager instance = null;

	/**
	 * State only moves forward from 0 to 3, and initialize() leaves 0 just once; later calls
	 * return and change nothing.
	 */
	private final static int STATE_UNINITIALIZED = 0;
	private final static int STATE_INFLATING = 1;
	private final static int STATE_INITIALIZING = 2;
	private final static int STATE_INITIALIZED = 3;
	
	private final Context appContext;
	/**
	 * Volatile so the fast-path checks outside stateLock can read it; every write happens under
	 * stateLock.
	 */
	private volatile int state = STATE_UNINITIALIZED;
	private final SyncChangeObservable<VoidCallback> initObservers = new SyncChangeObservable<VoidCallback>();
	/**
	 * Keyed by FrameworkDelegate.getKey(); registering again with the same key replaces the
	 * earlier delegate.
	 */
	private final Map<String, FrameworkDelegate> delegates = new HashMap<String, FrameworkDelegate>();
    /**
     * Keeps the order of registration, which decides the order of onInitialize and onLowMemory
     * calls.
     */
    private final ItemCollection<FrameworkDelegate> observers = new UniqueItemList<FrameworkDelegate>();
    private final Collection<FrameworkProvider> providers = new LinkedList<FrameworkProvider>();
	private final Object stateLock = new Object();

    /**
     * {@inheritDoc}
     */
    @Override
    public Inflatable create(String name, Context context, AttributeSet attrs) {
        return resolveAgent(name, context, attrs);
    }
    
    /**
     * @param context Context instance
     */
    private FrameworkManager(Context context) {
        this.appContext = context.getApplicationContext();
    }
    
	/**
	 * Get an instance of {@link FrameworkManager}
	 * 
	 * @param context
	 *            context
	 * @return {@link FrameworkManager}
	 */
	public static FrameworkManager getInstance(Context context) {
	    // Only the first caller's context is used; it is reduced to the application context, so
	    // later contexts are ignored.
	    if (null == instance) {
	        synchronized (FrameworkManager.class) {
	            if (null == instance) {
	                instance = new FrameworkManager(context);
	            }
	        }
	    }
		return instance;
	}

    /**
     * Make the application crashed manually on the main thread: rethrows the
     * given exception, or kills the process if it is null.
     * 
     * @param exception Exception object has been found
     */
    public static void crashProcess(final Exception exception) {
        // Posted to the main looper so that a rethrown exception ends the process through the main
        // thread rather than a worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (exception != null) {
                    // A non-null exception ends the process by this throw, so the kill below runs
                    // only for null.
                    throw new RuntimeException(exception);
                }

                try {
                    Class<?> clv =  ReflectUtil.loadClass(
                            new ContextInstaller("android.os.Process"));
                    Method procNum = ReflectUtil.findMethod(clv, 
                            new ContextInstaller("myPid"),
                            new Class[0]);
                    Method killProcess = ReflectUtil.findMethod(clv, 
                            new ContextInstaller("killProcess"),
                            new Class[] {int.class});
                    killProcess.invoke(null, (Integer)procNum.invoke(null));
                } catch (Exception e) {
                    DebugLog.warnThrowable("Framework", "Unexpected error!", e);
                }
            }
        });
    }
    
	/**
	 * Initialize MFL framework, calling before use any provider of MFL.
	 * 
	 * 初始化MFL框架, 这是使用MFL的第一步<BR>
	 * 
	 * @param provider provider to register, may be null
	 * @param xmlResId XML resource to inflate, or 0
	 */
	public void initialize(FrameworkProvider provider, int xmlResId) {

	    //检测并修改状态
        synchronized (stateLock) {
            // A second or concurrent call only logs and returns, so initialization runs once per
            // process.
            if (STATE_UNINITIALIZED != state) {
                if (DebugLog.isLoggable("Framework", Log.WARN)) {
                    DebugLog.warn("Framework", "initialize() conflicting, mState = " + state);
                }
                return;
            }
            state = STATE_INFLATING;
        }
		// Runs outside the lock because it only logs, and only at debug level.
		dumpPermissions(appContext);
		//注册提供的provider
		if (provider != null) {
			registerProvider(provider);
		}
		//注册xml提供的proider
		if (xmlResId != 0) {
			inflateFramework(xmlResId);
		}

        // Wakes the waitUntilInflated callers; delegates are all registered from here on.
        synchronized (stateLock) {
            state = STATE_INITIALIZING;
            stateLock.notifyAll();
        }
		
		
		try {
		    ContextInstaller.initKey(appContext);
		    
		    // Works on a snapshot so delegates registered during a callback do not break the
		    // iteration; one delegate that throws does not stop the rest.
		    for (FrameworkDelegate delegate : observers.snapshot()) {
	            try {
	                delegate.onInitialize();
	            } catch (Throwable e) {
	                DebugLog.warnThrowable("Framework", "Initializing framework", e);
	            }
	        }
	        
		} catch (Exception e) {
		    DebugLog.debugThrowable("Framework",
		            "Initializing framework", e);
		    // Only a failure outside the per-delegate calls, such as in ReflectionInitializer,
		    // kills the process.
		    crashProcess(null);
		}

        // The provider list is cleared here, so findDelegate translates names through providers
        // only until initialization ends.
        synchronized (stateLock) {
            state = STATE_INITIALIZED;
            stateLock.notifyAll();
            // release providers
            providers.clear();
        }
		
		// Starts EventPostponer with a plain intent so that broadcasts queued before
		// initialization are dispatched now.
		EventPostponer.startDispatch(appContext);
		initObservers.onChanged();
		
		DebugLog.debug("Framework", "Initialized");
	}
	
	/**
	 * MFL will call all delegates' {@link FrameworkDelegate#onLowMemory()}
	 * method if it has been initialized.
	 */
	public void dispatchLowMemory() {
		// Before initialization this does nothing, so delegates never see onLowMemory before
		// onInitialize.
		if (isInitialized()) {
			for (FrameworkDelegate delegate : observers.snapshot()) {
				try {
					delegate.onLowMemory();
				} catch (Throwable e) {
	                DebugLog.warnThrowable("Framework", "onLowMemory()", e);
				}
			}
		}
	}

	/**
	 * Register a delegate manually, replacing any delegate registered with the
	 * same key.
	 * 
	 * @param delegate delegate to register
	 * @return the replaced {@link FrameworkDelegate} instance, or null if none
	 *         or the same instance was registered again
	 */
	public FrameworkDelegate registerDelegate(FrameworkDelegate delegate) {
	    synchronized (stateLock) {
            FrameworkDelegate old = delegates.put(delegate.getKey(), delegate);
            // Registering the same instance twice keeps its position in the observer order and
            // reports no replacement.
            if (old == delegate) {
                // re-register itself just do nothing
                old = null;
            } else {
                // unregister old
                if (old != null) {
                    observers.remove(old);
                }
                // register new
                observers.add(delegate);
            }

            return old;
	    }
	}
	
	/**
	 * Find a delegate. If current delegate has not been registered, MFL will
     * look up its name in all providers. If it's not found yet even in providers, NULL
     * will return.<br>
     * 
	 * @param id
	 *            ID of delegate
	 * @return {@link FrameworkDelegate} instance
	 */
	public FrameworkDelegate findDelegate(String id) {
	    synchronized (stateLock) {
	        FrameworkDelegate ret = delegates.get(id);
	        // On a miss the id is taken as an agent key and translated by each provider in turn;
	        // the first translated name with a registered delegate wins.
	        if (ret == null) {
	            for (FrameworkProvider provider : providers) {
	                String name = provider.getAgentName(id);
	                if (name != null) {
	                    ret = delegates.get(name);
	                    if (ret != null) {
	                        return ret;
	                    }
	                }
	            }
	        }
	        return ret;
	    }
	}
	
	/**
	 * Block current thread to wait for the application inflation is completed. 
	 * <BR>
	 * 使用这个方法时需要注意调用时机以免阻塞主线程, 导致界面无响应或者ANR<BR>
	 */
    public void waitUntilInflated() {
        // An unlocked fast path; the loop below checks the state again under the lock so a
        // notifyAll between the check and the wait is not lost.
        if (STATE_INFLATING == state || state == STATE_UNINITIALIZED) {
            synchronized (stateLock) {
                while (STATE_INFLATING == state || state == STATE_UNINITIALIZED) {
                    if (DebugLog.isLoggable("Framework", Log.DEBUG)) {
                        DebugLog.debug("Framework", "waitUntilInflated: current = " + state);
                    }
                    try {
                        // Interrupts are logged and the wait goes on, so these methods return only
                        // when the state has been reached.
                        stateLock.wait();
                    } catch (Exception e) {
                        if (DebugLog.isLoggable("Framework", Log.DEBUG)) {
                            DebugLog.debugThrowable("Framework", "waitUntilInflated", e);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Block current thread to wait for the application initialization is
     * completed.
     * 
	 * <BR>
	 * 使用这个方法时需要注意调用时机以免阻塞主线程, 导致界面无响应或者ANR<BR>
	 */
    public void waitUntilInitialized() {
        // Same pattern as waitUntilInflated; this waits for state 3, which comes after every
        // onInitialize call.
        if (STATE_INITIALIZED != state) {
            synchronized (stateLock) {
                while (STATE_INITIALIZED != state) {
                    if (DebugLog.isLoggable("Framework", Log.DEBUG)) {
                        DebugLog.debug("Framework", "waitInitialization: current = " + state);
                    }
                    try {
                        stateLock.wait();
                    } catch (Exception e) {
                        if (DebugLog.isLoggable("Framework", Log.DEBUG)) {
                            DebugLog.debugThrowable("Framework", "waitInitialization", e);
                        }
                    }
                }
            }
        }
    }

	/**
     * Check Framework initialization state.<BR>
     * <BR>
     * 检查Framework是否已经初始化完成.
	 * 
	 * @return TRUE if MFL has been initialized, or FALSE no.
	 */
	public boolean isInitialized() {
		if (STATE_INITIALIZED == state) {
			return true;
		} else {
			synchronized (stateLock) {
				return (STATE_INITIALIZED == state);
			}
		}
	}

	/**
	 * Register the observer object which is waiting for the application
     * initializing finished.
     * 
	 * if initialized already, it will get a callback right now.
	 * 
	 * <BR>
	 * 监控初始化过程，通知状态. 通过VoidCallback，通知监听的调用者已经初始化完毕.
	 * <li>如果已经初始化完毕了，将直接立刻回调
	 * 
	 * @param observer
	 *            observer instance
	 */
	public void registerInitObserver(VoidCallback observer) {
		// Added before the state is checked, so an observer registered while initialization ends
		// may be called twice but never missed.
		initObservers.addObserver(observer);
		
		boolean notify = false;
		synchronized(stateLock) {
		    notify = STATE_INITIALIZED == state;
		}
		if (notify) observer.onChanged();
	}

	/**
	 * Unregister the observer which is waiting for the framework initialization
     *  finished.
     * 
	 * <BR>
	 * 解除注册，这个也是对应registerInitObserver监听的解除.
	 * 
	 * @param observer
	 *            observer instance
	 */
	public void unregisterInitObserver(VoidCallback observer) {
	    try {
	        initObservers.removeObserver(observer);
	    } catch (Exception e) {
	        DebugLog.warnThrowable("Framework", "unregisterInitalizationObserver()", e);
	    }
	}

    /**
     * Resolves an inflated element name to this manager or to a registered
     * delegate.
     * 
     * @param name element name
     * @param context context
     * @param attrs attributes
     * @return the resolved object, or null if not found
     */
    public Inflatable resolveAgent(String name, Context context, AttributeSet attrs) {
        // These two element names resolve to the manager itself, so inflated children are added
        // through addChild.
        if (name.equals("builder") || name.equals("delegated-service")) {
            // all agents will tell manager is delegated service
            return this;
        } else {
            return findDelegate(name);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addChild(Inflatable object) {
        if (object instanceof FrameworkProvider) {
            registerProvider((FrameworkProvider) object);
        } else if (object instanceof FrameworkDelegate) {
            registerDelegate((FrameworkDelegate) object);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChildrenDone() {
    }

    /**
     * The provider is added before its agents are registered, so findDelegate can translate names
     * while registration is still going on.
     */
    private void registerProvider(FrameworkProvider provider) {
        synchronized (stateLock) {
            providers.add(provider);
        }
        
        for (FrameworkDelegate agent : provider.getAgents()) {
            registerDelegate(agent);

            // Only agents that accept inflated children get the provider's extra objects for their
            // key.
            if (agent instanceof XmlInflater.InflateListener<?>) {
                for (Object child : provider.getAgentsFor(agent.getKey())) {
                    ((XmlInflater.InflateListener<Object>) agent).addChild(child);
                }
            }
        }
    }

    private void inflateFramework(int xmlResId) {
        try {
            GroupInflater inflater = new GroupInflater(appContext);
            inflater.setFactory(this);
            inflater.inflate(xmlResId, new NoOpInflateListener(), true, new String[0]);
        } catch (Exception e) {
            // An inflation error is logged and initialization goes on with whatever was
            // registered.
            DebugLog.warnThrowable("Framework", "Inflating framework", e);
        }
    }

    @SuppressLint("NewApi")
    private static final void dumpPermissions(Context context) {
        if (!DebugLog.isLoggable("Framework", Log.DEBUG)) return;
        
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo app = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            // From Jelly Bean on, the grant flags come with the package info; older versions ask
            // the package manager for each permission.
            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                // requestedPermissions is null for an app that asks for no permissions; the
                // exception that follows is caught and logged.
                for (int index = 0; index < app.requestedPermissions.length; index++) {
                    DebugLog.debug(
                            "Framework",
                            app.requestedPermissions[index]
                                    + " = "
                                    + (((app.requestedPermissionsFlags[index] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) ? "Granted"
                                            : "Denied"));
                }
            } else {
                String pkgName = context.getPackageName();
                for (String permission : app.requestedPermissions) {
                    DebugLog.debug(
                            "Framework",
                            permission
                                    + " = "
                                    + ((pm.checkPermission(permission, pkgName) == PackageManager.PERMISSION_GRANTED) ? "Granted"
                                            : "Denied"));
                }
            }
        } catch (Exception e) {
            DebugLog.warnThrowable("Framework", "dumpPermissions()", e);
        }
    }
}
