package com.zenrivio.concurrent;

import java.util.Collection;

/**
 * An interface for a collection that holds generic items. An implementation for this
 * interface should ensure that all methods are thread-safe.
 */
public interface ItemCollection<T> {

    /**
     * Determine if a given item is in the collection.
     * 
     * @param item Thie item to query
     * @return true if the item is in the collection, false otherwise
     */
    boolean contains(Object item);

    /**
     * Add an item to the collection. The item can be one of those
     * object that the "equals" method helps determine equality. Note
     * that this method may allow a null item to be added to the collection.
     * 
     * @param item the item to add
     * @return the size of the collection after the item is added.
     */
    int add(T item);

    /**
     * Remove the given item from the collection. The item can be one of those
     * object that the "equals" method helps determine equality. 
     * 
     * @param item the item to remove
     * @return the size of the collection after the item is removed.
     */
    int remove(Object item);

    /**
     * Return a snapshot of the collection.
     * 
     * @return a snapshot of the collection
     */
    Collection<T> snapshot();

    /**
     * Clear the collection. Note that a call to this method behaves like
     * calling "remove" for all items in the collection.
     */
    void clear();

    /**
     * The count of items in the collection
     * 
     * @return the count of items in the collection
     */
    int size();

}
