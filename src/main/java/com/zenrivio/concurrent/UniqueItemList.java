package com.zenrivio.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * An implementation for ItemCollection. The items added to this collection are
 * unique and kept in the order of adding. This implementation also supports a 
 * comparator so that all items in this collection are sorted by it.
 */
public class UniqueItemList<T> implements ItemCollection<T> {

    private final ArrayList<T> items;
    private final Comparator<? super T> comparator;
    private Collection<T> cachedView;

    /**
     * Construct a collection without a comparator, so that items are kept in the
     * order of adding.
     */
    public UniqueItemList() {
        this(null);
    }

    /** 
     * Construct a collection with a given capacity.
     * 
     * @param capacity the initial capacity of the collection
     */
    public UniqueItemList(int capacity) {
        this(capacity, null);
    }

    /**
     * Construct a collection with a given comparator so that all items in this collection is
     * sorted with the given comparator.
     * @param comparator the comparator used for sorting, or null to keep the order of adding
     */
    public UniqueItemList(Comparator<? super T> comparator) {
        this(0, comparator);
    }

    /**
     * Construct a collection with a given capacity and a given comparator so that
     * all items in this collection is sorted with the given comparator.
     * 
     * @param capacity the initial capacity of the collection
     * @param comparator the comparator used for sorting, or null to keep the order of adding
     */
    public UniqueItemList(int capacity, Comparator<? super T> comparator) {
        items = new ArrayList<T>(capacity);
        this.comparator = comparator;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized int add(T item) {
        // Duplicates by equals are ignored; the returned size is then unchanged.
        if (items.contains(item) == false) {
            items.add(item);
            if (comparator != null) {
                // Re-sorts the whole list on each insert, so an add costs a full sort when a
                // comparator is set.
                Collections.sort(items, comparator);
            }
            // Any change drops the cached snapshot so the next snapshot call copies the current
            // items.
            cachedView = null;
        }
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized int remove(Object item) {
        if (items.remove(item)) {
            cachedView = null;
        }
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void clear() {
        items.clear();
        cachedView = null;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean contains(Object item) {
        return items.contains(item);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized int size() {
        return items.size();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Collection<T> snapshot() {
        if (cachedView == null) {
            // The copy is reused until the next change, so repeated calls return the same
            // unmodifiable object.
            cachedView = Collections.unmodifiableCollection(new ArrayList<T>(items));
        }
        return cachedView;
    }

}
