package com.zenrivio.concurrent;

import java.util.Comparator;

/**
 * An implementation for ItemCollection. All items in this collection must implement
 * the Comparable interface and they are sorted in a natural order.
 */
public class SortedItemList<T extends Comparable<? super T>> extends UniqueItemList<T> {

    /**
     * Construct a sorted collection. 
     */
    public SortedItemList() {
        this(0);
    }

    /**
     * Construct a sorted collection with a given capacity
     * 
     * @param capacity the initial capacity of the collection
     */
    public SortedItemList(int capacity) {
        // Orders items by their natural compareTo; items that compare equal but are not equal are
        // both kept.
        super(capacity, new Comparator<T>() {
            public int compare(T object0, T object1) {
                return object0.compareTo(object1);
            }
        });
    }

}
