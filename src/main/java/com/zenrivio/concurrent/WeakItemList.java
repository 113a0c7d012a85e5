package com.zenrivio.concurrent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An implementation for ItemCollection. The items in this collection are both
 * unique and sorted in the order of adding. The items are held by weak 
 * references, so that they may be garbage collected.
 */
public class WeakItemList<T> implements ItemCollection<T> {
    protected final LinkedList<WeakReference<T>> references;

    /**
     * Construct a collection object
     */
    public WeakItemList() {
        references = new LinkedList<WeakReference<T>>();
    }

    /**
     * {@inheritDoc}
     * Any item that is alive, unique and in the order of adding.
     */
    public synchronized int add(T item) {
        // Each pass also prunes references whose items were collected, keeping the list from
        // growing with dead entries.
        final Iterator<WeakReference<T>> iterator = references.iterator();
        boolean isExisted = false;
        while (iterator.hasNext()) {
            WeakReference<T> reference = iterator.next();
            T value = reference.get();
            if (value == null) {
                iterator.remove();
                continue;
            }
            // Duplicates are detected by identity here, while remove and contains use equals.
            if (item == value) {
                isExisted = true;
            }
        }
        if (isExisted == false) {
            // A null item gets a reference that reads as null, so the next scan removes it.
            references.add(new WeakReference<T>(item));
        }
        return references.size();
    }

    /**
     * {@inheritDoc}
     * Any item that is alive and in the order of adding.
     */
    public synchronized int remove(Object item) {
        final Iterator<WeakReference<T>> iterator = references.iterator();
        while (iterator.hasNext()) {
            WeakReference<T> reference = iterator.next();
            T value = reference.get();
            // Removes every matching entry, not just the first; a null item throws when a live
            // entry is reached.
            if ((value == null) || (item.equals(value))) {
                iterator.remove();
                continue;
            }
        }
        return references.size();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void clear() {
        references.clear();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean contains(Object item) {
        final Iterator<WeakReference<T>> iterator = references.iterator();
        while (iterator.hasNext()) {
            WeakReference<T> reference = iterator.next();
            T value = reference.get();
            if (value == null) {
                iterator.remove();
                continue;
            }
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized int size() {
        // Size counts only live items, pruning collected ones first; the count can still drop
        // right after returning.
        final Iterator<WeakReference<T>> iterator = references.iterator();
        while (iterator.hasNext()) {
            WeakReference<T> reference = iterator.next();
            T value = reference.get();
            if (value == null) {
                iterator.remove();
                continue;
            }
        }
        return references.size();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Collection<T> snapshot() {
        // Returns a fresh list holding strong references, which keeps those items alive while the
        // caller holds it.
        ArrayList<T> collection = new ArrayList<T>(references.size());
        final Iterator<WeakReference<T>> iterator = references.iterator();
        while (iterator.hasNext()) {
            WeakReference<T> reference = iterator.next();
            T value = reference.get();
            if (value == null) {
                iterator.remove();
                continue;
            }
            collection.add(value);
        }
        return collection;
    }

}
