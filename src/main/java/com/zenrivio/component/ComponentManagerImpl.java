/*
 * Collects Component children during XML inflation and starts them when the delegate initializes.
 * The inflater feeds each child through addChild, which casts it to Inflatable and passes it to
 * addItem. addItem keeps only Component instances, in arrival order. onInitialize calls initialize
 * on each of them in that order and then calls the superclass step. The delegate registers under
 * the key "mfe.component".
 */
package com.zenrivio.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.debug.DebugLog;
import com.zenrivio.framework.StatefulDelegate;
import com.zenrivio.inflater.Inflatable;

import java.util.Iterator;
import java.util.LinkedList;

public class ComponentManagerImpl extends StatefulDelegate implements ComponentRegistry {
    
    /**
     * Filled only by addItem and read only by onInitialize, so components added after
     * initialization are never started here.
     */
    private final LinkedList<Component> components = new LinkedList<Component>();
    
    /**
     * Both constructors ignore their arguments and keep no context.
     */
    public ComponentManagerImpl(Context context) {
    }
    
    public ComponentManagerImpl(Context context, AttributeSet attrs) {
    }
    
    @Override
    public String getKey() {
        return "mfe.component";
    }
    
    @Override
    public void onInitialize() {
        Iterator<Component> iter = components.iterator();
        for (;
             iter.hasNext();) {
            Component component = iter.next();
            // Any Throwable, including Errors, is caught per component. A failing component is
            // only logged, and the rest still run, so a bad entry cannot stop later ones.
            try {
                component.initialize();
            } catch (Throwable e) {
                if (DebugLog.isLoggable("ComponentManagerImpl", Log.WARN)) {
                    DebugLog.infoThrowable("ComponentManagerImpl", component.getClass()
                                  + " initialize failed", e);
                }
            }
        }
        
        // Runs only after every component has had its initialize call, whether that call succeeded
        // or failed.
        super.onInitialize();
    }
    
    @Override
    public void onChildrenDone() {
    }
    
    @Override
    public void addChild(Object item) {
        // A child that is not Inflatable fails here with ClassCastException before reaching
        // addItem.
        addItem((Inflatable) item);
    }
    
    public void addItem(Inflatable item) {
        // Non-Component items are dropped. They are logged only when warnings are loggable for
        // this tag, so otherwise they vanish silently.
        if (item instanceof Component) {
            components.add((Component)item);
        } else {
            if (DebugLog.isLoggable("ComponentManagerImpl", Log.WARN)) {
                DebugLog.warn("ComponentManagerImpl", "addItem() doens't support "
                              + item.getClass());
            }
        }
    }
}
