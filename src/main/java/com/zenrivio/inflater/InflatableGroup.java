/*
 * Inflatable container that keeps each child passed to addChild in insertion order, then calls the
 * empty onItemAdded hook, which subclasses can override to react.
 */
package com.zenrivio.inflater;

import android.content.Context;
import android.util.AttributeSet;

import java.util.LinkedList;

public class InflatableGroup<T> implements Inflatable, XmlInflater.InflateListener<T> {

    protected final LinkedList<T> items;
    
    public InflatableGroup(Context c, AttributeSet attrs) {
        items = new LinkedList<T>();
    }
    
    @Override
    public void addChild(T child) {
        items.add(child);
        onItemAdded(child);
    }

    @Override
    public void onChildrenDone() {
    }

    public void onItemAdded(T item) {

    }
}
