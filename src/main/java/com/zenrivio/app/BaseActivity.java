/*
 * Base activity that hands its Android lifecycle, menu, back, configuration and theme callbacks to
 * an optional ActivityLifecycleListener, and serves the content-view calls through numbered slots
 * held by a ContentManager. Constructor flags decide what onCreate sets up: a fixed orientation,
 * and a listener built by ActivityPluginDelegate. The first slot call installs the decor layout
 * and builds the ContentManager, so slot 0 takes the role of the normal content view. Until
 * FrameworkManager reports that it is initialized, slot 6 shows a progress overlay, which an init
 * observer removes on the UI thread. onDestroy unregisters that observer.
 */
package com.zenrivio.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.zenrivio.concurrent.TaskRunner;
import com.zenrivio.content.ContentManager;
import com.zenrivio.content.ViewFinder;
import com.zenrivio.debug.DebugLog;
import com.zenrivio.debug.LeakTracer;
import com.zenrivio.framework.FrameworkManager;
import com.zenrivio.permission.PermissionResultCallback;
import com.zenrivio.plugin.PluginActivity;
import com.zenrivio.resources.common.R;
import com.zenrivio.settings.ProductInfo;
import com.zenrivio.utils.VoidCallback;

import java.lang.reflect.Constructor;

public class BaseActivity extends PluginActivity implements ViewFinder{
    
	/**
	 * Bit mask fixed at construction. Bit 1 creates the lifecycle listener, bit 2 goes to the
	 * superclass constructor, and bit 4 turns on orientation handling, where bit 8 or 16 picks
	 * portrait or landscape.
	 */
	private final int activityFlags;
	/**
	 * Null unless bit 1 was set. Every forwarding method checks for null, so the activity also
	 * works without a listener.
	 */
	private ActivityLifecycleListener activityExtension;

    /**
     * Set once the support library asks for a non-configuration instance. Read by
     * isChangingConfigurations on versions before Honeycomb.
     */
    private boolean retainingConfig;

    public BaseActivity() {
        this(2147483623);
    }

    public BaseActivity(int flags) {
    	super((flags & 2) != 0);
        retainingConfig = false;
        contentManager = null;
		progressListener = null;
		activityExtension = null;

		activityFlags = flags;
		LeakTracer.track(this, "BaseActivity");
	}

	protected boolean ensureResources() {
        // Returns true only when a listener exists and it reports that it consumed back.
        // onBackPressed calls the platform default when this is false, and subclasses override
        // this to add their own back handling.
        return (activityExtension != null) && activityExtension.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Orientation and the listener are both set up before super.onCreate runs.
		if (4 == (activityFlags & 4)) {
			ensureLayoutInflater();
    	}

   		if (1 == (activityFlags & 1)) {
   			activityExtension = ensureMenuInflater();
    	}

        // The listener receives the saved state bundle before super.onCreate and again after it,
        // so it can act on both sides of the framework's restore.
        if (null != activityExtension) {
        	activityExtension.onActivitySaveState(this, savedInstanceState);
        }
        
        super.onCreate(savedInstanceState);

        if (null != activityExtension) {
        	activityExtension.onActivityCreateWithState(this, savedInstanceState);
        }

		// If the framework is not ready yet, the progress overlay covers the screen until its init
		// observer fires.
		if (!FrameworkManager.getInstance(this).isInitialized()) {
	        showProgressOverlay();
        }
    }

	protected void ensureLayoutInflater() {
		// Masking with 0xc gives 12 only when bits 4 and 8 are both set. For example, flags 13
		// gives 13 & 12 = 12, so portrait is requested. If bits 8 and 16 are both set, portrait
		// wins because it is tested first. When neither pattern matches, the resource value
		// decides, and any value other than portrait or landscape leaves the orientation
		// unchanged.
		if (12 == (activityFlags & 0xc)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	} else if (20 == (activityFlags & 0x14)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	} else {
    		switch (getResources().getInteger(R.integer.screenOrientation)) {
    			case Configuration.ORIENTATION_PORTRAIT:
    	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    				break;
    			case Configuration.ORIENTATION_LANDSCAPE:
    	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    				break;
    		}
    	}
	}

	protected ActivityLifecycleListener ensureMenuInflater() {
		// The delegate builds the listener. A null result is tolerated, since every forwarding
		// call checks for null.
		ActivityPluginDelegate pluginDelegate = new ActivityPluginDelegate(this);
		return pluginDelegate.createActivityListener(this);
	}

	protected void showProgressOverlay() {
		// slot 6 holds the progress overlay until the framework is ready
		findView(6, R.layout.progress_overlay);
    	// The view is removed through runOnUiThread, so the change happens on the UI thread
    	// whichever thread notifies. The reference is kept so that onDestroy can unregister the
    	// observer.
    	progressListener = new VoidCallback() {
            @Override
            public void onChanged() {
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						 removeSlotView(6);
					}
            	});
            }
        };
		FrameworkManager.getInstance(this).registerInitObserver(progressListener);
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (null != activityExtension) {
        	activityExtension.onActivityNewIntent(this, intent);
        }
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();

    	// The anonymous observer holds a reference to this activity. Unregistering it drops that
    	// reference and stops it from touching the slots of a destroyed activity.
    	if (null != progressListener) {
    		FrameworkManager.getInstance(this).unregisterInitObserver(progressListener);
    		progressListener = null;
    	}

    	if (null != activityExtension) {
        	activityExtension.onActivityCreate(this);
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();

    	if (null != activityExtension) {
        	activityExtension.onActivityStart(this);
        }
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
    	if (null != activityExtension) {
    		activityExtension.onActivityResume(this);
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The title is set again from product info on every resume. setTitle triggers
    	// onTitleChanged, which also reaches the listener's title hook.
    	setTitle(ProductInfo.getString(this, "product_name"));

    	if (null != activityExtension) {
        	activityExtension.onActivityPause(this);
        }
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	
    	if (null != activityExtension) {
    		activityExtension.onActivityStop(this);
    	}
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);

    	if (null != activityExtension) {
    		activityExtension.onActivityRestoreState(this, savedInstanceState);
    	}
    }

    @Override
    protected void onPostResume() {
    	super.onPostResume();
    	
    	if (null != activityExtension) {
    		activityExtension.onActivityRestart(this);
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	if (null != activityExtension) {
    		activityExtension.onActivityPostCreate(this, outState);
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);

    	if (null != activityExtension) {
    		activityExtension.onActivityPostResume(this, savedInstanceState);
    	}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		if (null != activityExtension) {
			activityExtension.onActivityUserLeave(this);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		if (null != activityExtension) {
			activityExtension.onActivityDestroy(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (null != activityExtension) {
			activityExtension.onActivityConfigurationChanged(this, newConfig);
		}
	}

	@Override
	protected void onApplyThemeResource(android.content.res.Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);

		if (null != activityExtension) {
			activityExtension.onActivityApplyTheme(this, theme, resid, first);
		}
    }

    @Override
	protected void onTitleChanged(CharSequence title, int color) {
    	super.onTitleChanged(title, color);

		if (null != activityExtension) {
			activityExtension.onActivityTitleChanged(this, title, color);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The results are OR-ed, so the menu is shown if either the framework or the listener asks
        // for it.
        boolean beXVisible = super.onCreateOptionsMenu(menu);
		if (null != activityExtension) {
			beXVisible |= activityExtension.onActivityPrepareOptionsMenu(this, menu);
		}
		return beXVisible;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
		if (null != activityExtension) {
			result |= activityExtension.onActivityCreateOptionsMenu(this, menu);
		}
        return result;
    }
    
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
    	boolean result = super.onPreparePanel(featureId, view, menu);
    	// For the options panel, a prepared menu counts as showable only if at least one item is
    	// visible. For example, a menu whose three items are all hidden returns false, so no empty
    	// panel opens. Other panels, and a null menu, keep the superclass result.
    	if (result && (Window.FEATURE_OPTIONS_PANEL == featureId) && (null != menu)) {
    		for (int i = menu.size() - 1; i >= 0; --i) {
    			if (menu.getItem(i).isVisible()) {
    				return true;
    			}
    		}
    		return false;
    	}
    	return result;
    }

    @Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);

		if (null != activityExtension) {
			activityExtension.onActivityOptionsMenuClosed(this, menu);
		}
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = super.onMenuItemSelected(featureId, item);
		// The listener only sees items that the framework did not already handle.
		if (!handled && null != activityExtension) {
			handled = activityExtension.onActivityOptionsItemSelected(this, featureId, item);
		}
        return handled;
    }

    @Override
    public void onBackPressed() {
        // we need to handle the back option ourself
        boolean handled = ensureResources();
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

		if (null != activityExtension) {
			activityExtension.onActivityContentChanged(this);
		}
	}

    
    @Override
	public void supportInvalidateOptionsMenu() {
		super.supportInvalidateOptionsMenu();
    	// If Activity is finishing do not rebuild the menu
        if (!isFinishing() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
        	// Below Honeycomb the rebuild is debounced. Any queued task is removed before the task
        	// is posted again 10 ms later, so several invalidations in a row end in one rebuild.
        	ensureRebuildTask();
        	TaskRunner.remove(rebuildTask);
        	TaskRunner.postDelayed(rebuildTask, 10);
        }
	}
    
    private Runnable rebuildTask;
    
	/**
	 * Created lazily under a lock so that only one Runnable instance exists. Reusing it lets
	 * TaskRunner.remove match the task posted earlier.
	 */
	private synchronized void ensureRebuildTask() {
		if(rebuildTask == null) {
			rebuildTask = new Runnable() {
				@Override
				public void run() {
					rebuildOptionMenu();
				}
			};
		}
	}

    private void rebuildOptionMenu() {
    	// The conditions are checked again because the activity may have started finishing during
    	// the 10 ms delay.
    	if (!isFinishing() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
    	    String className = "com.android.internal.view." + "menu.MenuBuilder";
    	    DebugLog.debug("BaseActivity", "rebuildOptionMenu()");
    	    
    	    try {
    	        // Reflection builds a temporary platform MenuBuilder. The create and prepare panel
    	        // callbacks run against it so the activity and the listener refresh their menu
    	        // state, and then it is cleared. Any failure is only logged at debug level, and
    	        // the superclass invalidate still runs afterwards.
    	        Class<?> clazz = Class.forName(className);
    	        Class<?>[] paramTypes = new Class<?>[1];
    	        paramTypes[0] = Context.class;
    	        Constructor<?> constructor = clazz.getDeclaredConstructor(paramTypes);
    	        Object[] args = new Object[1];
    	        args[0] = getApplicationContext();
    	        Menu _menu = (Menu) constructor.newInstance(args);
    	        
    	        onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, _menu);
    	        onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, _menu);
    	        _menu.clear();
    	    } catch(Exception e) {
                if(DebugLog.isLoggable("BaseActivity", Log.DEBUG)) {
                    DebugLog.debugThrowable("BaseActivity", "rebuildOptionMenu("+getClass().getName()+")", e);
                }
    	    }
    	    
            super.supportInvalidateOptionsMenu();
        }
    }
    
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public boolean isChangingConfigurations() {
        // Honeycomb and later use the platform method. Earlier versions fall back to the flag set
        // when a non-configuration instance was retained.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? super
                .isChangingConfigurations() : retainingConfig;
    }
    
    /** CONTENT VIEW MANAGEMENT **/

	@Override
	public View findView(int slot, int layoutResId) {
		// Every slot method installs the decor on first use, so any of them can be the first call.
		if (contentManager == null) {
			initContentDecor();
		}
		return contentManager.findView(slot, layoutResId);
	}
	@Override
	public void inflateMenuBar(int slot, int layoutResId) {
		// Same as findView, with the returned view discarded.
		findView(slot, layoutResId);
	}

	public void setContentSlot(int slot, View view) {
		if (contentManager == null) {
			initContentDecor();
		}
		contentManager.setSlot(slot, view);
	}

    public void addSlotView(int slot, View view,ViewGroup.LayoutParams params) {
        if (contentManager == null) {
            initContentDecor();
        }
        contentManager.setSlot(slot,view,params);
    }

	public void appendSlotView(int slot, View view,ViewGroup.LayoutParams params) {
		if (contentManager == null) {
			initContentDecor();
		}
		contentManager.appendSlot(slot, view,params);
	}

    public void removeSlotView(int slot) {
        if (contentManager == null) {
            initContentDecor();
        }
        contentManager.removeSlot(slot);
    }

    // slot 0 is the activity body
    @Override
	public void setContentView(int layoutResID) {
		// Each content-view override routes to slot 0 and then calls onContentChanged itself,
		// because the body no longer goes through the superclass setContentView, which would
		// otherwise send that notice.
		findView(0, layoutResID);
        onContentChanged();
	}

    @Override
    public void setContentView(View view) {
        setContentSlot(0, view);
        onContentChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        addSlotView(0, view,params);
        onContentChanged();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Appends to slot 0 instead of replacing what is already there.
        appendSlotView(0, view,params);
        onContentChanged();
    }

    private void initContentDecor() {
		// The decor is installed through the superclass so that it does not loop back into the
		// slot overrides. A floating window, such as a dialog-themed activity, gets a second
		// layout that replaces the first.
		super.setContentView(R.layout.activity_decor);
        
        Window window = getWindow();
        if (window.isFloating()) {
			super.setContentView(R.layout.activity_decor_floating);

        }

        // The ContentManager is built only after the decor layout is in place.
        contentManager = new ContentManager(this);
    }
    
    /**
     * Holds one pending callback. A new request replaces it, and it is cleared once a result has
     * been delivered.
     */
    private PermissionResultCallback permissionCallback;
    
    private ContentManager contentManager = null;
    
    private VoidCallback progressListener = null;
    
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       // Cleared after delivery so the callback runs once. If a second request replaced the
       // callback before the first result arrived, that first result goes to the newer callback.
       if (permissionCallback != null){
           permissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
           permissionCallback = null;
       }
    }

    public void requestPermissionsWithCallback(String[] permissions, final int requestCode, PermissionResultCallback callback){
        this.permissionCallback = callback;
        requestPermissionsCompat(permissions, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsCompat(String[] permissions, final int requestCode) {
        // ActivityCompat also delivers a result callback on versions before M, so the stored
        // callback still runs there.
        ActivityCompat
                .requestPermissions(this, permissions, requestCode);
    }


}
